// Stands in for the stdlib helpers that the shrunk SupportActionModeWrapper calls.
package unnamed;

import java.util.Objects;

public final class StringUtil {
    public static String withNumber(int number, String prefix) {
        return prefix + number;
    }

    /** Fails on a null value. */
    public static void checkValue(Object value) {
        Objects.requireNonNull(value);
    }
}
