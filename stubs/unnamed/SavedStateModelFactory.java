// Stands in for lifecycle's SavedStateViewModelFactory, which the shrunk SupportActionModeWrapper checks for.
package unnamed;

import androidx.lifecycle.Lifecycle;

public final class SavedStateModelFactory implements ModelFactory {
    public Lifecycle lifecycle;
    public StateRegistry registry;
}
