/*
 * Views an Iterable lazily through a UnaryFunction: nothing is transformed until next is called,
 * and each call applies transform once to the element the source yields.
 */
package unnamed;

import java.util.Iterator;

/** kind 2: the source's elements, each passed through transform as it is reached. */
public final class MappedSequence implements Iterable {
    public final Iterable source;
    public final UnaryFunction transform;
    public final byte kind;

    public MappedSequence(Iterable source, UnaryFunction transform, byte kind) {
        this.source = source;
        this.transform = transform;
        this.kind = kind;
    }

    @Override
    public Iterator iterator() {
        Iterator it = source.iterator();
        // The returned iterator defines no remove, so Iterator's default throws
        // UnsupportedOperationException; every iterator call starts a fresh pass over the source.
        return new Iterator() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Object next() {
                return transform.invoke(it.next());
            }
        };
    }
}
