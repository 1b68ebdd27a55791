/*
 * Gives a sizing hint for building a list from any iterable; only a Collection reports its true
 * size.
 */
package unnamed;

import java.util.Collection;

public final class CollectionSizes {
    /** The size of a collection, or 10 as a capacity guess for another iterable. */
    public static int sizeOf(Iterable iterable) {
        return iterable instanceof Collection ? ((Collection) iterable).size() : 10;
    }
}
