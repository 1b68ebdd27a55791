/*
 * Wraps its varargs in a fixed-size List that writes through to the array.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

public final class ValueArrays {
    @SafeVarargs
    public static <T> List<T> asList(T... values) {
        return Arrays.asList(values);
    }
}
