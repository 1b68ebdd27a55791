// Stands in for kotlin's Reflection holder, whose factory the shrunk MutablePropertyReference checks.
package unnamed;

public final class ReflectionSupport {
    public static final Object factory = new Object();
}
