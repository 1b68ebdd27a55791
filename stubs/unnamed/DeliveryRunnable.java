// Stands in for core's reply runnable, which the shrunk AsyncCallRunnable posts: it hands the result to the callback.
package unnamed;

public final class DeliveryRunnable implements Runnable {
    public final ResultCallback callback;
    public final Object result;
    public final byte kind;

    public DeliveryRunnable(ResultCallback callback, Object result, byte kind, boolean unused) {
        this.callback = callback;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void run() {
        callback.onResult(result);
    }
}
