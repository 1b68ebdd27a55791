// Stands in for kotlin's KClass, as the shrunk SupportActionModeWrapper asks for a model class.
package unnamed;

public final class ClassRef {
    public final Class<?> javaClass;

    public ClassRef(Class<?> javaClass) {
        this.javaClass = javaClass;
    }

    public boolean isInstance(Object value) {
        return javaClass.isInstance(value);
    }
}
