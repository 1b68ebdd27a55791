// Stands in for lifecycle's ViewModelStore, whose models the shrunk SupportActionModeWrapper looks up.
package unnamed;

import java.util.HashMap;

public final class ModelStore {
    public final HashMap<String, ViewModelBase> models = new HashMap<>();
}
