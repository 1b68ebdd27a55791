/*
 * Tests one map entry whose value is a FragmentBuffer, answering true only when its lastUpdated is
 * strictly earlier than the cutoff.
 */
package unnamed;

import java.util.Map;

/** kind 3: a fragment buffer entry last updated before the cutoff. */
public final class LongQueryTask {
    public final long cutoff;
    public final byte kind;

    public LongQueryTask(long cutoff, byte kind) {
        this.cutoff = cutoff;
        this.kind = kind;
    }

    public boolean invoke(Object entry) {
        // An entry exactly at the cutoff fails the test: with cutoff 5000, lastUpdated 5000 gives
        // false and 4999 gives true.
        return ((FragmentBuffer) ((Map.Entry) entry).getValue()).lastUpdated < cutoff;
    }
}
