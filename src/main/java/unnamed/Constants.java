/*
 * One shared immutable empty list; adding to it throws UnsupportedOperationException.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

public final class Constants {
    /** The shared empty list. */
    public static final List EMPTY = Collections.emptyList();
}
