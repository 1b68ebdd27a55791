// Stands in for kotlinx.coroutines' system properties, which the shrunk MainDispatcherLoader reads.
package unnamed;

public final class SystemProps {
    public static final int value = Runtime.getRuntime().availableProcessors();
}
