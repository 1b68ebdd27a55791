package unnamed;

public final class Util {
    /** false sorts before true. */
    public static int compare(boolean a, boolean b) {
        return Boolean.compare(a, b);
    }

    public static int compare(int a, int b) {
        return Integer.compare(a, b);
    }
}
