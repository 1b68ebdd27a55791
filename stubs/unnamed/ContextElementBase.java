// Stands in for kotlin's AbstractCoroutineContextElement, the base of the shrunk ExceptionPreHandler.
package unnamed;

public abstract class ContextElementBase {
    public final Object key;

    public ContextElementBase(Object key) {
        this.key = key;
    }
}
