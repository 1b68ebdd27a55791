/*
 * Closes a resource during failure handling; any Throwable from close, errors included, is
 * attached to cause, and the caller still throws cause.
 */
package unnamed;

import java.io.Closeable;

public final class Closeables {
    /**
     * Closes after a failure: an error from close is added to cause as suppressed, so cause stays
     * the one thrown.
     */
    public static void closeWithCause(Closeable closeable, Throwable cause) {
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            cause.addSuppressed(closeFailure);
        }
    }
}
