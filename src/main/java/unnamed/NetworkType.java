/*
 * Reordering these constants changes their ordinals, and with them the index each kind maps to.
 */
package unnamed;

/** The kinds of network an app's network policies cover, in the order ClickListener indexes them. */
public enum NetworkType {
    WIFI,
    CELLULAR,
    ROAMING,
    METERED,
    LAN,
    INTERNET,
    UNKNOWN
}
