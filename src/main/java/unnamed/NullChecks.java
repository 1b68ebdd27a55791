package unnamed;

public final class NullChecks {
    /** A host matches a pattern equal to it or one of its parent domains; a null pattern never. */
    public static boolean matchesHost(String pattern, String host) {
        return pattern != null && host != null && (host.equals(pattern) || host.endsWith("." + pattern));
    }
}
