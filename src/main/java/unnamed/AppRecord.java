package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/** What has been seen of one app (key): its uid, packages and recent connections. */
public final class AppRecord {
    /** Connections kept per app; older ones are only in the journal. */
    public static final int MAX_CONNECTIONS = 200;

    public final String key;
    public volatile int uid = -1;
    public volatile List packages = Constants.EMPTY;
    public volatile long lastSeen;
    /** Guarded by itself. */
    public final List<FlowRecord> connections = new ArrayList<>();
    public final AtomicLong allowedCount = new AtomicLong();
    public final AtomicLong blockedCount = new AtomicLong();

    public AppRecord(String key) {
        this.key = key;
    }

    public void addFlow(FlowRecord flow) {
        synchronized (connections) {
            connections.add(flow);
            if (connections.size() > MAX_CONNECTIONS) connections.remove(0);
        }
    }
}
