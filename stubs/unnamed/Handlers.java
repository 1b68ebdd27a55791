// Stands in for the async handler helper of the shrunk MainDispatcherLoader; hands on to core's HandlerCompat.
package unnamed;

import android.os.Handler;
import android.os.Looper;

import androidx.core.os.HandlerCompat;

public final class Handlers {
    public static Handler createAsync(Looper looper) {
        return HandlerCompat.createAsync(looper);
    }
}
