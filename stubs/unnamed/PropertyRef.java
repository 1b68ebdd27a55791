// Stands in for kotlin's PropertyReference, the base of the shrunk MutablePropertyReference.
package unnamed;

public abstract class PropertyRef implements ReflectedCallable {
    public final Object receiver;
    public final Class owner;
    public final String name;
    public final String signature;
    public final int flags;
    private ReflectedCallable reflected;

    public PropertyRef(Object receiver, Class owner, String name, String signature, int flags) {
        this.receiver = receiver;
        this.owner = owner;
        this.name = name;
        this.signature = signature;
        this.flags = flags;
    }

    /** The reflected form, computed once. */
    public ReflectedCallable getReflected() {
        if (reflected == null) reflected = computeReflected();
        return reflected;
    }

    public abstract ReflectedCallable computeReflected();
}
