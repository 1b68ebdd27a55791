// Stands in for kotlin's PropertyReference, the base of the shrunk MutablePropertyReference.
package unnamed;

import kotlin.jvm.KotlinReflectionNotSupportedError;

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

    /**
     * The reflected form, computed once. A reference that is its own form has no reflection to
     * read through, so it is refused instead of recursing into itself.
     */
    public ReflectedCallable getReflected() {
        if (reflected == null) reflected = computeReflected();
        if (reflected == this) throw new KotlinReflectionNotSupportedError();
        return reflected;
    }

    public abstract ReflectedCallable computeReflected();
}
