// Stands in for kotlinx.coroutines' CoroutineScope, a parent of the shrunk EmitterSink.
package unnamed;

public interface ScopeBase {
}
