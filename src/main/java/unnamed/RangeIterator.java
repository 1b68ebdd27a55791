/*
 * Walks ints from first toward last by step, deciding emptiness once in the constructor from the
 * sign of step, then stopping when a returned value equals last.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class RangeIterator implements Iterator<Integer> {
    public final int last;
    public final int step;
    public boolean hasMore;
    public int next;

    public RangeIterator(int first, int last, int step) {
        this.last = last;
        this.step = step;
        // A positive step needs first <= last, any other step first >= last: (1, 5, 2) yields 1,
        // 3, 5 and (5, 1, 1) yields nothing.
        this.hasMore = step > 0 ? first <= last : first >= last;
        this.next = first;
    }

    public int nextInt() {
        if (!hasMore) throw new NoSuchElementException();
        int value = next;
        // After the value equal to last is returned, hasNext turns false and a further nextInt
        // throws NoSuchElementException.
        if (value == last) {
            hasMore = false;
        } else {
            next += step;
        }
        return value;
    }

    @Override
    public boolean hasNext() {
        return hasMore;
    }

    @Override
    public Integer next() {
        return nextInt();
    }
}
