/*
 * A Runnable that, when run, passes the stored activity to callback.onResult on whatever thread
 * runs it.
 */
package unnamed;

/** Hands the screen to a callback on the screens' task thread. */
public final class ResultDelivery implements Runnable {
    public final ResultCallback callback;
    public final BaseActivity activity;

    public ResultDelivery(ResultCallback callback, BaseActivity activity) {
        this.callback = callback;
        this.activity = activity;
    }

    @Override
    public void run() {
        callback.onResult(activity);
    }
}
