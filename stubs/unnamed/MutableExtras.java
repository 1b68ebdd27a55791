// Stands in for lifecycle's MutableCreationExtras, which the shrunk SupportActionModeWrapper fills.
package unnamed;

public final class MutableExtras extends ExtrasBase {
    /** Starts with initial's entries. */
    public MutableExtras(ExtrasBase initial) {
        map.putAll(initial.map);
    }
}
