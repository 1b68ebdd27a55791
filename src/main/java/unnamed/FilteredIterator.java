/*
 * hasNext pulls from source until an element passes and parks it in nextItem, so repeated hasNext
 * calls don't skip elements; next hands the parked element over and empties the slot.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Walks a FilterSequence, looking one accepted element ahead. */
public final class FilteredIterator implements Iterator {
    public final FilterSequence sequence;
    public final Iterator source;
    public Object nextItem;
    public boolean ready;

    public FilteredIterator(FilterSequence sequence) {
        this.sequence = sequence;
        this.source = sequence.source.iterator();
    }

    @Override
    public boolean hasNext() {
        while (!ready && source.hasNext()) {
            Object item = source.next();
            // A predicate result that isn't a Boolean, null for one, equals neither value and
            // drops the element in both modes.
            if (Boolean.valueOf(sequence.sendWhen).equals(sequence.predicate.invoke(item))) {
                nextItem = item;
                ready = true;
            }
        }
        return ready;
    }

    @Override
    public Object next() {
        if (!hasNext()) throw new NoSuchElementException();
        ready = false;
        Object item = nextItem;
        // Clearing the slot keeps the iterator from holding on to an element it has handed out.
        nextItem = null;
        return item;
    }
}
