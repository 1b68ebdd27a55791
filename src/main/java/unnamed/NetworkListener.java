package unnamed;

/**
 * Re-decides the forwarder's live flows. kind 0: the policy changed; kind 1: the network changed,
 * so the forwarder first takes the tracker's new network.
 */
public final class NetworkListener implements Listener {
    public final TunnelForwarder forwarder;
    public final byte kind;

    public NetworkListener(TunnelForwarder forwarder, byte kind) {
        this.forwarder = forwarder;
        this.kind = kind;
    }

    @Override
    public void invoke() {
        if (kind == 1) {
            forwarder.activeNetwork = forwarder.vpnConfig.activeNetwork;
        }
        forwarder.reevaluateFlows();
    }
}
