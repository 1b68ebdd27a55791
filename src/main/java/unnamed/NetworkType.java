package unnamed;

/** The kinds of network an app's network policies cover. Order fixed by the ordinal switches. */
public enum NetworkType {
    WIFI,
    CELLULAR,
    ROAMING,
    METERED,
    LAN,
    INTERNET,
    UNKNOWN
}
