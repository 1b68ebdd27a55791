/*
 * Thin wrappers over String methods; toIntOrNull turns a parse failure into null instead of an
 * exception.
 */
package unnamed;

public final class StringSplitter {
    public static String replace(String text, String target, String replacement) {
        return text.replace(target, replacement);
    }

    public static int indexOf(CharSequence text, char c) {
        return text.toString().indexOf(c);
    }

    /** The decimal int that text holds, or null. */
    public static Integer toIntOrNull(String text) {
        try {
            // Integer.valueOf accepts a leading sign but no spaces, and null text throws
            // NumberFormatException too, so it also gives null.
            return Integer.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
