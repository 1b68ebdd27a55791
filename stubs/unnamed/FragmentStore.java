// Stands in for fragment's internal FragmentStore, which CompatWrapper's resetState reads.
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class FragmentStore {
    public final List<Object> active = new ArrayList<>();

    public List<Object> getActiveFragments() {
        return active;
    }
}
