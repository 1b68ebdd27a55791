/*
 * Runs the stored task on the calling thread and posts its result to the handler's thread for the
 * callback. An exception from the task becomes a null result.
 */
package unnamed;

import android.os.Handler;

public final class AsyncCallRunnable implements Runnable {

    public ResultTask callable;
    public ResultCallback callback;
    public Handler handler;

    @Override
    public final void run() {
        Object result;
        try {
            result = this.callable.call();
        } catch (Exception unused) {
            result = null;
        }
        ResultCallback callback = this.callback;
        this.handler.post(new DeliveryRunnable(callback, result, (byte) 4, false));
    }

}
