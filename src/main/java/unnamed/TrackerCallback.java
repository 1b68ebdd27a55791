/*
 * Keeps NetworkTracker's per-network capabilities map in step with system network callbacks. A
 * capabilities change stores the latest capabilities for that network, and a loss removes the
 * entry. Both lock the map itself and then ask the tracker to re-evaluate.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/** NetworkTracker's view of the system's networks: each change updates the map, then the choice. */
public final class TrackerCallback extends ConnectivityManager.NetworkCallback {
    public final NetworkTracker tracker;

    public TrackerCallback(NetworkTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        // The lock covers only the map write. notifyNetworkChanged runs after it is released, so
        // the tracker's re-evaluation never runs while this callback holds the map's lock.
        synchronized (tracker.capabilitiesByNetwork) {
            tracker.capabilitiesByNetwork.put(network, capabilities);
        }
        tracker.notifyNetworkChanged();
    }

    @Override
    public void onLost(Network network) {
        synchronized (tracker.capabilitiesByNetwork) {
            tracker.capabilitiesByNetwork.remove(network);
        }
        tracker.notifyNetworkChanged();
    }
}
