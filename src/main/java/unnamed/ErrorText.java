/*
 * Always throws IllegalArgumentException whose message is prefix, count and suffix joined.
 */
package unnamed;

public final class ErrorText {
    public static void failNegativeCount(String prefix, int count, String suffix) {
        throw new IllegalArgumentException(prefix + count + suffix);
    }
}
