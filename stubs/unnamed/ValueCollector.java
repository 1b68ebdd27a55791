// Stands in for kotlinx.coroutines' FlowCollector, a parent of the shrunk EmitterSink.
package unnamed;

public interface ValueCollector {
    Object emit(Object value, ContinuationRef continuation);
}
