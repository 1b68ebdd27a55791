package unnamed;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public final class CollectionUtils {
    /** A new set of the elements, in their order. */
    public static Set toSet(Collection elements) {
        return new LinkedHashSet(elements);
    }
}
