/*
 * Presents a list as an Iterable whose iterator is the list's own, so later changes to the list
 * show through and remove follows the list's rules.
 */
package unnamed;

import java.util.Iterator;
import java.util.List;

/** kind 0: a list walked in order. */
public final class ListSequence implements Iterable {
    public final List list;
    public final byte kind;

    public ListSequence(List list, byte kind) {
        this.list = list;
        this.kind = kind;
    }

    @Override
    public Iterator iterator() {
        return list.iterator();
    }
}
