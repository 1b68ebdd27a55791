/*
 * A Flow backed by a DatagramChannel. The constructor passes the key, addresses, ports, owner and
 * record to Flow unchanged, and channel() returns that same datagram channel to code working
 * through Flow.
 */
package unnamed;

import java.nio.channels.DatagramChannel;
import java.nio.channels.spi.AbstractInterruptibleChannel;

public final class UdpFlow extends Flow {
    public final DatagramChannel datagramChannel;

    public UdpFlow(FlowKey key, byte version, byte[] srcAddr, byte[] dstAddr, int srcPort, int dstPort,
                   ConnectionOwner owner, FlowRecord record, DatagramChannel datagramChannel) {
        super(key, version, srcAddr, dstAddr, srcPort, dstPort, owner, record);
        this.datagramChannel = datagramChannel;
    }

    @Override
    public AbstractInterruptibleChannel channel() {
        return datagramChannel;
    }
}
