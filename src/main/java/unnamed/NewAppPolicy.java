/*
 * A fixed set of three choices, each a single shared constant compared with ==.
 */
package unnamed;

/** What happens to an app's first connections: allow, block or ask. */
public enum NewAppPolicy {
    ALLOW_NEW_APPS,
    BLOCK_NEW_APPS,
    ASK_NEW_APPS
}
