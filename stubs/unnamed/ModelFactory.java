// Stands in for lifecycle's ViewModelProvider.Factory, which the shrunk SupportActionModeWrapper asks for models.
package unnamed;

import kotlin.reflect.KClass;

public interface ModelFactory {
    default ViewModelBase createForClass(KClass modelClass, MutableExtras extras) {
        return createWithExtras(Util.javaClassOf(modelClass), extras);
    }

    default ViewModelBase createWithExtras(Class modelClass, MutableExtras extras) {
        return create(modelClass);
    }

    /** A new model of the class, made with its no-argument constructor. */
    default ViewModelBase create(Class modelClass) {
        // Lifecycle's Factory throws UnsupportedOperationException here by default; this stub
        // builds the model reflectively.
        try {
            return (ViewModelBase) modelClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create an instance of " + modelClass, e);
        }
    }
}
