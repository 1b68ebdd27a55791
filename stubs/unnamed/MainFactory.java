// Stands in for kotlinx-coroutines-android's AndroidDispatcherFactory, which the shrunk MainDispatcherLoader finds.
package unnamed;

public final class MainFactory {
}
