/*
 * An Iterable of ints given by first, last and step, whose iterator is built afresh on each call,
 * so the same range can be walked more than once.
 */
package unnamed;

/** The ints from first to last, both included, by step. */
public final class MatchRange implements Iterable<Integer> {
    public final int first;
    public final int last;
    public final int step;

    public MatchRange(int first, int last, int step) {
        this.first = first;
        this.last = last;
        this.step = step;
    }

    @Override
    public RangeIterator iterator() {
        return new RangeIterator(first, last, step);
    }
}
