package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Process-wide state that the engine publishes and the screens and the diagnostics read.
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
}
