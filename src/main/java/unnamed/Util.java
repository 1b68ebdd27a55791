/*
 * Static helpers: boolean and int comparisons that return negative, zero or positive, conversion
 * of a Kotlin class reference to its Java Class, and adding a view model to a state registry's
 * attached list.
 */
package unnamed;

import androidx.lifecycle.Lifecycle;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;

public final class Util {
    /** false sorts before true. */
    public static int compare(boolean a, boolean b) {
        return Boolean.compare(a, b);
    }

    public static int compare(int a, int b) {
        return Integer.compare(a, b);
    }

    public static Class javaClassOf(KClass type) {
        return JvmClassMappingKt.getJavaClass(type);
    }

    /** Lets registry save model's state; a model is attached once. */
    public static void attachState(ViewModelBase model, StateRegistry registry, Lifecycle lifecycle) {
        if (!registry.attached.contains(model)) registry.attached.add(model);
    }
}
