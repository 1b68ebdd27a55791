// Stands in for kotlinx-coroutines-android's HandlerContext, the Main dispatcher the shrunk MainDispatcherLoader makes.
package unnamed;

import android.os.Handler;

public final class HandlerDispatcher {
    public final Handler handler;
    public final boolean invokeImmediately;

    public HandlerDispatcher(Handler handler, boolean invokeImmediately) {
        this.handler = handler;
        this.invokeImmediately = invokeImmediately;
    }
}
