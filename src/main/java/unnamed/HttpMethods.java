/*
 * Lists the standard HTTP methods; with the trailing space, a prefix test can't accept a longer
 * word such as "GETS".
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

public final class HttpMethods {
    /** Request-line starts, each with the space that ends the method. */
    public static final List<String> methods = Arrays.asList(
            "GET ", "POST ", "HEAD ", "PUT ", "DELETE ", "OPTIONS ", "PATCH ", "CONNECT ", "TRACE ");
}
