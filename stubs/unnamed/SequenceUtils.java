// Stands in for kotlin's sequence helpers, which the shrunk MainDispatcherLoader calls.
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class SequenceUtils {
    public static IteratorSequence asSequence(Iterator iterator) {
        return SequenceSupport.asSequence(iterator);
    }

    public static List toList(Iterable sequence) {
        List list = new ArrayList();
        for (Object element : sequence) list.add(element);
        return list;
    }
}
