/*
 * Delegates to List.sort, so an unmodifiable list throws UnsupportedOperationException and a null
 * comparator means natural order.
 */
package unnamed;

import java.util.Comparator;
import java.util.List;

public final class ListSorting {
    /** Sorts the list in place; equal elements keep their order. */
    public static void sortWith(List list, Comparator comparator) {
        list.sort(comparator);
    }
}
