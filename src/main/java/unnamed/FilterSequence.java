/*
 * Filters lazily: each iterator() call starts a new FilteredIterator over a fresh iterator of
 * source, so the sequence can be walked again whenever source can.
 */
package unnamed;

import java.util.Iterator;

/** The source's elements for which predicate answers sendWhen: true keeps, false drops matches. */
public final class FilterSequence implements Iterable {
    public final Iterable source;
    public final boolean sendWhen;
    public final UnaryFunction predicate;

    public FilterSequence(Iterable source, boolean sendWhen, UnaryFunction predicate) {
        this.source = source;
        this.sendWhen = sendWhen;
        this.predicate = predicate;
    }

    @Override
    public Iterator iterator() {
        return new FilteredIterator(this);
    }
}
