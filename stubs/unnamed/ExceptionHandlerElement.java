// Stands in for kotlinx.coroutines' CoroutineExceptionHandler, which the shrunk ExceptionPreHandler implements.
package unnamed;

public interface ExceptionHandlerElement {
}
