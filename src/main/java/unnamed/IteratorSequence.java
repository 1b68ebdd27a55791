/*
 * Every iterator() call returns the same iterator, so a second loop sees only the elements the
 * first left unread.
 */
package unnamed;

import java.util.Iterator;

/** A sequence over an iterator, so it can be walked once. */
public final class IteratorSequence implements Iterable {
    public final Iterator source;

    public IteratorSequence(Iterator source) {
        this.source = source;
    }

    @Override
    public Iterator iterator() {
        return source;
    }
}
