package unnamed;

public final class InsetsListener {
    /** Cleared when a fragment host's state is restored and may change again. */
    public static volatile boolean stateSaved;

    public static void markStateNotSaved() {
        stateSaved = false;
    }
}
