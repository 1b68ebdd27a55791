// Stands in for savedstate's SavedStateRegistry, to which the shrunk SupportActionModeWrapper attaches models.
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class StateRegistry {
    /** The models whose state this registry saves. */
    public final List<ViewModelBase> attached = new ArrayList<>();
}
