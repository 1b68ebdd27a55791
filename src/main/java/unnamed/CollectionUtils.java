/*
 * Small list and set helpers, each building a new ArrayList or LinkedHashSet, so the caller's
 * collection is never changed and later changes to it don't show in the result.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class CollectionUtils {
    public static List toList(Collection elements) {
        return new ArrayList(elements);
    }

    /** A sorted copy. */
    public static List sortedWith(Collection elements, Comparator comparator) {
        List sorted = new ArrayList(elements);
        // List.sort is stable, so elements the comparator calls equal keep their order; a null
        // comparator sorts by natural order.
        sorted.sort(comparator);
        return sorted;
    }

    /** A new list of first's elements, then second's. */
    public static List concat(List first, List second) {
        // Sized for both lists up front so the two addAll calls never regrow the array.
        List all = new ArrayList(first.size() + second.size());
        all.addAll(first);
        all.addAll(second);
        return all;
    }

    /**
     * The elements as text, each passed through transform, between separators; after limit
     * elements the rest stand as "...". A null prefix or postfix is left out.
     */
    public static String joinToString(Iterable elements, CharSequence separator, CharSequence prefix,
                                      CharSequence postfix, UnaryFunction transform, int limit) {
        StringBuilder text = new StringBuilder(prefix == null ? "" : prefix);
        // count includes the element that is cut off: limit 2 over a, b, c with ", " gives "a, b,
        // ...", a limit of 0 gives just "..." for any non-empty input, and empty input gives only
        // prefix and postfix.
        int count = 0;
        for (Object element : elements) {
            if (count > 0) text.append(separator);
            if (++count > limit) {
                text.append("...");
                break;
            }
            text.append(transform.invoke(element));
        }
        return text.append(postfix == null ? "" : postfix).toString();
    }

    public static Object firstOrNull(Iterable elements) {
        Iterator it = elements.iterator();
        // An empty iterable and one whose first element is null both give null.
        return it.hasNext() ? it.next() : null;
    }

    /** A copy to walk while the original changes. */
    public static List snapshot(Collection elements) {
        return new ArrayList(elements);
    }

    /** A new set of the elements, in their order. */
    public static Set toSet(Collection elements) {
        // A duplicate keeps the place of its first occurrence.
        return new LinkedHashSet(elements);
    }
}
