/*
 * Base class for one tracked connection, whose identity fields are fixed at creation while
 * verdict, lastActive and selectionKey change as the engine handles it; subclasses supply the
 * socket towards the server.
 */
package unnamed;

import java.nio.channels.SelectionKey;
import java.nio.channels.spi.AbstractInterruptibleChannel;

/** A live connection of an app: its endpoints as the app sees them, owner, record and verdict. */
public abstract class Flow {
    public final FlowKey key;
    public final byte version;
    public final byte[] srcAddr;
    public final byte[] dstAddr;
    public final int srcPort;
    public final int dstPort;
    public final ConnectionOwner owner;
    public final FlowRecord record;
    /** The directions blocked: bit 1 out, bit 2 in. */
    public int verdict;
    public long lastActive;
    public SelectionKey selectionKey;

    public Flow(FlowKey key, byte version, byte[] srcAddr, byte[] dstAddr, int srcPort, int dstPort,
                ConnectionOwner owner, FlowRecord record) {
        this.key = key;
        this.version = version;
        this.srcAddr = srcAddr;
        this.dstAddr = dstAddr;
        this.srcPort = srcPort;
        this.dstPort = dstPort;
        this.owner = owner;
        this.record = record;
    }

    /** The socket towards the server, or null when the flow has none. */
    public abstract AbstractInterruptibleChannel channel();
}
