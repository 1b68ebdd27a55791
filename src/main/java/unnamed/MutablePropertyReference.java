/*
 * A property reference that reads through get when called as a one-argument function. It forwards
 * delegate and getter lookups to the property it resolves as its reflected form.
 */
package unnamed;

public abstract class MutablePropertyReference extends PropertyRef implements PropertyOne {
    public MutablePropertyReference(Object receiver, Class owner, String name, String signature, int flags) {
        super(receiver, owner, name, signature, flags);
    }

    @Override
    public Object getDelegate(Object obj) {
        return ((PropertyOne) getReflected()).getDelegate(obj);
    }

    @Override
    public Object invoke(Object obj) {
        return get(obj);
    }

    /**
     * After a null check on the reflection factory, the reference serves as its own reflected
     * form.
     */
    @Override
    public ReflectedCallable computeReflected() {
        ReflectionSupport.factory.getClass();
        return this;
    }

    @Override
    public PropertyOneGetter getGetter() {
        return ((PropertyOne) getReflected()).getGetter();
    }

    public PropertyGetter getPropertyGetter() {
        return getGetter();
    }
}
