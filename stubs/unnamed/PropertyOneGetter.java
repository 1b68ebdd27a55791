// Stands in for kotlin's KProperty1.Getter, which the shrunk MutablePropertyReference returns.
package unnamed;

public interface PropertyOneGetter extends PropertyGetter {
}
