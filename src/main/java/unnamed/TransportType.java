package unnamed;

/** A network's transport; ordinal 0 stands for no network. */
public enum TransportType {
    NONE,
    WIFI,
    CELLULAR,
    ETHERNET,
    OTHER
}
