package unnamed;

/** What happens to an app's first connections: ordinals 0, 1 and 2 mean allow, block and ask. */
public enum NewAppPolicy {
    ALLOW_NEW_APPS,
    BLOCK_NEW_APPS,
    ASK_NEW_APPS
}
