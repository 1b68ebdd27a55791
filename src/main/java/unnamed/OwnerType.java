package unnamed;

/** How a connection's uid resolved to packages. */
public enum OwnerType {
    SYSTEM,
    UNKNOWN,
    SHARED_UID,
    EXACT
}
