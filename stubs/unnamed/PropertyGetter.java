// Stands in for kotlin's KProperty.Getter, which the shrunk MutablePropertyReference returns.
package unnamed;

public interface PropertyGetter {
}
