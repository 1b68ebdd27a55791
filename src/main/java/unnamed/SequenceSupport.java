/*
 * Wraps an Iterator in an IteratorSequence so it can be passed where a sequence is expected.
 */
package unnamed;

import java.util.Iterator;

public final class SequenceSupport {
    public static IteratorSequence asSequence(Iterator iterator) {
        return new IteratorSequence(iterator);
    }
}
