/*
 * Describes the outgoing network as an immutable value, with EMPTY standing for no network at all
 * and status() giving its text form.
 */
package unnamed;

import java.util.Locale;

/** The state of the network that connections leave by. */
public final class ConnectionRequest {
    public static final ConnectionRequest EMPTY = new ConnectionRequest(TransportType.NONE, false, false, false);

    public final TransportType networkType;
    public final boolean metered;
    public final boolean roaming;
    public final boolean validated;

    public ConnectionRequest(TransportType networkType, boolean metered, boolean roaming, boolean validated) {
        this.networkType = networkType;
        this.metered = metered;
        this.roaming = roaming;
        this.validated = validated;
    }

    /** The network as text, for example "wifi" or "cellular metered roaming". */
    public String status() {
        // The unvalidated mark is left off for TransportType.NONE, so EMPTY prints just "none"
        // although its validated flag is false.
        return networkType.name().toLowerCase(Locale.ROOT) + (metered ? " metered" : "") + (roaming ? " roaming" : "")
                + (networkType != TransportType.NONE && !validated ? " unvalidated" : "");
    }
}
