// Stands in for lifecycle's SavedStateViewModelFactory, which the shrunk SupportActionModeWrapper checks for.
package unnamed;

public final class SavedStateModelFactory implements ModelFactory {
    public LifecycleHolder lifecycle;
    public StateRegistry registry;
}
