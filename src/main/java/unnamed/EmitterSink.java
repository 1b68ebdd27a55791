/*
 * Lets one object both receive emitted flow values and act as a coroutine scope.
 */
package unnamed;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.flow.FlowCollector;

public interface EmitterSink extends FlowCollector<Object>, CoroutineScope {
    @Override
    Object emit(Object obj, Continuation<? super Unit> continuation);
}
