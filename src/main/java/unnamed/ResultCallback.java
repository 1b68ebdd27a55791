/*
 * A one-method callback whose result is untyped, so implementers cast it to what the producer
 * delivers.
 */
package unnamed;

/** Receives the result of work done elsewhere. */
public interface ResultCallback {
    void onResult(Object result);
}
