package unnamed;

/**
 * Redeclares emit so both parent contracts share one method.
 */
public interface EmitterSink extends ValueCollector, ScopeBase {
    @Override
    Object emit(Object obj, ContinuationRef continuation);
}
