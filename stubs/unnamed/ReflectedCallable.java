// Stands in for kotlin's KCallable, the reflected form that the shrunk MutablePropertyReference gives.
package unnamed;

public interface ReflectedCallable {
}
