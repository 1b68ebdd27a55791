package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class CollectionUtils {
    public static Object firstOrNull(Iterable elements) {
        Iterator it = elements.iterator();
        return it.hasNext() ? it.next() : null;
    }

    /** A copy to walk while the original changes. */
    public static List snapshot(Collection elements) {
        return new ArrayList(elements);
    }

    /** A new set of the elements, in their order. */
    public static Set toSet(Collection elements) {
        return new LinkedHashSet(elements);
    }
}
