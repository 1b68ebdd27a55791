/*
 * Turns policy and network change notices into a request for the forwarder to re-decide its flows,
 * so the notifier's thread only hands the work off and returns.
 */
package unnamed;

import java.util.concurrent.RejectedExecutionException;

/**
 * Re-decides the forwarder's live flows. kind 0: the policy changed; kind 1: the network changed,
 * so the forwarder first takes the tracker's new network. The work runs on the forwarder's
 * executor: a notifier may hold PolicyStore's lock, which the packet loops take under the
 * forwarder's lock.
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
            // The network is copied before the work is queued, so reevaluateFlows already sees the
            // new network when it runs.
            forwarder.activeNetwork = forwarder.networkTracker.activeNetwork;
        }
        try {
            // execute throws RejectedExecutionException once the executor has been shut down.
            forwarder.executor.execute(forwarder::reevaluateFlows);
        } catch (RejectedExecutionException stopped) {
            // The forwarder stopped meanwhile; it has no flows left to decide.
        }
    }
}
