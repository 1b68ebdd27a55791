// Stands in for kotlin's Continuation, which the shrunk EmitterSink passes along.
package unnamed;

public interface ContinuationRef {
}
