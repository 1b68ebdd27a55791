/*
 * Supplies threads for a ThreadFactory user: each gets the given runnable and one fixed name, and
 * is marked daemon before it is returned unstarted.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;

/** kind 1: PolicyStore's scheduler thread, a daemon so it does not keep the process alive. */
public final class JournalThreadFactory implements ThreadFactory {
    public final byte kind;

    public JournalThreadFactory(byte kind) {
        this.kind = kind;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "mitetro-policy");
        // setDaemon must be called before the thread starts, because Thread rejects the change
        // once it is alive.
        thread.setDaemon(true);
        return thread;
    }
}
