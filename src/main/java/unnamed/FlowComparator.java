/*
 * Compares flow records by one timestamp chosen by kind; any kind other than 0 or 2 uses the
 * latest-started order.
 */
package unnamed;

import java.util.Comparator;

/**
 * Orders flows. kind 0: the latest finished first; kind 2: the oldest started first; kind 3: the
 * latest started first.
 */
public final class FlowComparator implements Comparator<FlowRecord> {
    public final byte kind;

    public FlowComparator(byte kind) {
        this.kind = kind;
    }

    @Override
    public int compare(FlowRecord a, FlowRecord b) {
        switch (kind) {
            case 0:
                // Long.compare avoids the overflow of subtracting timestamps; under kind 0, live
                // flows, whose endedAt is 0, sort after finished ones.
                return Long.compare(b.endedAt, a.endedAt);
            case 2:
                return Long.compare(a.startedAt, b.startedAt);
            default:
                return Long.compare(b.startedAt, a.startedAt);
        }
    }
}
