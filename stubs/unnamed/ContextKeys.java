// Stands in for kotlinx.coroutines' context element keys, which the shrunk ExceptionPreHandler names.
package unnamed;

public final class ContextKeys {
    public static final Object EXCEPTION_HANDLER = new Object();
}
