package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Process-wide state that the engine publishes and the screens and the diagnostics read: the apps
 * seen, the counters, the service's and the network's state.
 */
public final class AppRepository {
    public static final Handler handler = new Handler(Looper.getMainLooper());

    /** What the protection service is doing, as shown to the user. */
    public static volatile String serviceState = "stopped";
    /** The preferred network's status, as NetworkTracker publishes it. */
    public static volatile String network = "none";

    public static final AtomicLong allowedFlows = new AtomicLong();
    public static final AtomicLong blockedFlows = new AtomicLong();
    public static final AtomicLong icmpV4Observed = new AtomicLong();
    public static final AtomicLong icmpV6Observed = new AtomicLong();
    public static final AtomicLong icmpBlocked = new AtomicLong();

    /** The app records by key. */
    public static final ConcurrentHashMap<String, AppRecord> knownKeys = new ConcurrentHashMap<>();
    /** The event ids of the flows already in the records, so a journal restore adds none twice. */
    public static final Set<String> flowIds = ConcurrentHashMap.newKeySet();
    public static final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private static final AtomicBoolean flushPosted = new AtomicBoolean();

    /** The record of key, created on first use. */
    public static AppRecord getRecord(String key) {
        return knownKeys.computeIfAbsent(key, AppRecord::new);
    }

    /** Tells the listeners now, on the caller's thread. */
    public static void refresh() {
        for (Listener listener : listeners) {
            listener.invoke();
        }
    }

    /** Tells the listeners on the main thread; a burst of changes gives one refresh. */
    public static void flush() {
        if (flushPosted.compareAndSet(false, true)) {
            handler.post(() -> {
                flushPosted.set(false);
                refresh();
            });
        }
    }
}
