/*
 * Closes the registered resources once and then runs a subclass hook. close() closes the keyed
 * closeables first and then the unkeyed list, all under the registry lock.
 */
package unnamed;

import java.util.Iterator;

public abstract class CloseableTracker {
    public final CloseableRegistry registry = new CloseableRegistry();

    public final void close() {
        CloseableRegistry registry = this.registry;
        // The cleared flag is set before closing, so a repeated close() skips the closing work,
        // but onCleared still runs on every call.
        if (!registry.cleared) {
            registry.cleared = true;
            synchronized (registry.lock) {
                Iterator it = registry.keyedCloseables.values().iterator();
                while (it.hasNext()) {
                    CloseableRegistry.closeQuietly((AutoCloseable) it.next());
                }
                Iterator it2 = registry.closeables.iterator();
                while (it2.hasNext()) {
                    CloseableRegistry.closeQuietly((AutoCloseable) it2.next());
                }
                registry.closeables.clear();
            }
        }
        onCleared();
    }

    public void onCleared() {
    }
}
