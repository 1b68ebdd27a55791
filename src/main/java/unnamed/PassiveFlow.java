/*
 * A Flow whose channel() always returns null, so it holds its key, endpoints, owner and record
 * with no socket behind it.
 */
package unnamed;

import java.nio.channels.spi.AbstractInterruptibleChannel;

/** Holds a denied or failed UDP key, so later datagrams are only counted. */
public final class PassiveFlow extends Flow {
    public PassiveFlow(FlowKey key, byte version, byte[] srcAddr, byte[] dstAddr, int srcPort, int dstPort,
                       ConnectionOwner owner, FlowRecord record) {
        super(key, version, srcAddr, dstAddr, srcPort, dstPort, owner, record);
    }

    @Override
    public AbstractInterruptibleChannel channel() {
        return null;
    }
}
