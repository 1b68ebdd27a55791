/*
 * Keeps a map from networks to their latest capabilities and, on each change notice, picks one
 * preferred network. Validated networks come first, then Wi-Fi or Ethernet over cellular over
 * other transports. The pick becomes an immutable connection state of transport, metered, roaming
 * and validated flags. That state is published to the app repository and then announced to every
 * registered listener. The map is locked for each read here, and the volatile fields let other
 * threads see the latest pick and state.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.mitetro.net.vpn.MitetroVpnService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks the capabilities of available networks, picks the preferred one and
 * notifies listeners when the resulting state changes.
 */
public final class NetworkTracker {

    /**
     * Null until a network is picked, and reset to null when no network remains in the map.
     */
    public volatile Network activeNetwork;
    public final ConnectivityManager connectivityManager;
    /**
     * Guarded by its own monitor; the two lookups in notifyNetworkChanged lock it separately.
     */
    public final HashMap capabilitiesByNetwork;
    /**
     * Copy-on-write, so listeners can be added or removed while a notification is iterating.
     */
    public final CopyOnWriteArrayList listeners;
    public volatile ConnectionRequest state;
    public final TrackerCallback networkCallback;

    public NetworkTracker(MitetroVpnService service) {
        connectivityManager = service.getSystemService(ConnectivityManager.class);
        capabilitiesByNetwork = new HashMap();
        listeners = new CopyOnWriteArrayList();
        // Starts empty until the first selection replaces it.
        state = ConnectionRequest.EMPTY;
        networkCallback = new TrackerCallback(this);
    }

    /**
     * Selection preference when several networks are alive:
     * 0 is preferred, then 1, then 2.
     */
    public static int rankOf(NetworkCapabilities capabilities) {
        // WIFI and ETHERNET rank 0, CELLULAR ranks 1, any other ranks 2; lower ranks are
        // preferred.
        TransportType transport = transportOf(capabilities);
        if (transport != TransportType.WIFI) {
            if (transport == TransportType.CELLULAR) {
                return 1;
            }
            if (transport != TransportType.ETHERNET) {
                return 2;
            }
        }
        return 0;
    }

    public static TransportType transportOf(NetworkCapabilities capabilities) {
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return TransportType.WIFI;
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return TransportType.ETHERNET;
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return TransportType.CELLULAR;
        return TransportType.OTHER;
    }

    /**
     * Recomputes the pick from scratch on each call. Repeated calls without map changes therefore
     * give the same state and still notify every listener.
     */
    public final void notifyNetworkChanged() {
        NetworkCapabilities capabilities;
        Network activeNetworkObj = null;

        // Select the preferred network: validated ones first, then by transport rank
        synchronized (capabilitiesByNetwork) {
            Iterator iterator = capabilitiesByNetwork.values().iterator();
            Object best = null;
            if (iterator.hasNext()) {
                best = iterator.next();
                while (iterator.hasNext()) {
                    Object candidate = iterator.next();
                    // Negating VALIDATED makes validated networks sort first. Only a strictly
                    // better candidate replaces best, so ties keep the one met first.
                    int result = Util.compare(!((NetworkCapabilities) best).hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
                            !((NetworkCapabilities) candidate).hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
                    if (result == 0) {
                        result = Util.compare(rankOf((NetworkCapabilities) best), rankOf((NetworkCapabilities) candidate));
                    }
                    // Example: with an unvalidated Wi-Fi network met first and a validated
                    // cellular network next, the validation comparison is positive. Cellular wins
                    // despite Wi-Fi's better rank.
                    if (result > 0) {
                        best = candidate;
                    }
                }
            }
            capabilities = (NetworkCapabilities) best;
        }

        // Finds the pick's key by reference, since only the capabilities object was kept. An empty
        // map leaves the active network null.
        synchronized (capabilitiesByNetwork) {
            Map.Entry found = null;
            for (Object entry : capabilitiesByNetwork.entrySet()) {
                if (((Map.Entry) entry).getValue() == capabilities) {
                    found = (Map.Entry) entry;
                    break;
                }
            }
            if (found != null) {
                activeNetworkObj = (Network) found.getKey();
            }
        }

        activeNetwork = activeNetworkObj;

        ConnectionRequest request;
        if (capabilities == null) {
            request = ConnectionRequest.EMPTY;
        } else {
            TransportType transport = transportOf(capabilities);
            // Roaming is reported only for cellular networks.
            request = new ConnectionRequest(
                    transport,
                    !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
                    transport == TransportType.CELLULAR && !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING),
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            );
        }

        state = request;
        // The repository gets the new status and refreshes before any listener is invoked.
        AppRepository.network = state.status();
        AppRepository.refresh();

        for (Listener listener : (CopyOnWriteArrayList<Listener>) listeners) {
            listener.invoke();
        }
    }
}
