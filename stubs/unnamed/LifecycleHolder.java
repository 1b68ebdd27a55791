// Stands in for lifecycle's Lifecycle, which a saved-state factory holds.
package unnamed;

public final class LifecycleHolder {
}
