// Stands in for kotlin's KProperty1, which the shrunk MutablePropertyReference implements.
package unnamed;

public interface PropertyOne extends ReflectedCallable {
    Object get(Object receiver);

    Object getDelegate(Object receiver);

    Object invoke(Object receiver);

    PropertyOneGetter getGetter();
}
