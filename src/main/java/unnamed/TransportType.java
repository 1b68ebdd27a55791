/*
 * Enumerates the transport kinds used to classify networks and connection requests.
 */
package unnamed;

/** A network's transport; NONE stands for no network. */
public enum TransportType {
    NONE,
    WIFI,
    CELLULAR,
    ETHERNET,
    OTHER
}
