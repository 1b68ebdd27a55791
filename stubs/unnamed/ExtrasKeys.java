// Stands in for lifecycle's ViewModelProvider keys, which the shrunk SupportActionModeWrapper sets.
package unnamed;

public final class ExtrasKeys {
    /** The key a model is stored under. */
    public static final ExtrasKey MODEL_KEY = new ExtrasKey();
}
