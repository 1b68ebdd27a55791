/*
 * Static state shared across threads: context is volatile, so a value set on one thread is seen on
 * others, and notificationIds starts at 1000 and lets threads draw distinct values atomically.
 */
package unnamed;

import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

/** Where the engine's notices go: the service's context while it runs, and their ids. */
public final class NotificationState {
    public static volatile Context context;
    public static final AtomicInteger notificationIds = new AtomicInteger(1000);
}
