package unnamed;

import java.util.Collections;
import java.util.List;

public final class HostLabels {
    /** The ints from start up to end, end excluded. */
    public static MatchRange until(int start, int end) {
        return new MatchRange(start, end - 1, 1);
    }

    public static ListBuffer newMutableList() {
        return new ListBuffer();
    }

    public static ListBuffer buildList(ListBuffer list) {
        return list;
    }

    /** The names a flow is decided by when its host is known: the host itself. */
    public static List labelsOf(String host) {
        return listOf(host);
    }

    public static List listOf(Object element) {
        return Collections.singletonList(element);
    }
}
