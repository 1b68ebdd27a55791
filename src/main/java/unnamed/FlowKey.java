/*
 * Serves as a hash key for flows, with equals and hashCode covering the same five fields.
 * ByteBuffer compares and hashes only its remaining bytes, so a key's buffers must keep their
 * content and position while the key sits in a map, or lookups miss it.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.util.Objects;

/** A flow's protocol, ports and addresses, compared by value. */
public final class FlowKey {
    public final int protocol;
    public final int srcPort;
    public final int dstPort;
    public final ByteBuffer srcAddr;
    public final ByteBuffer dstAddr;

    public FlowKey(int protocol, int srcPort, int dstPort, ByteBuffer srcAddr, ByteBuffer dstAddr) {
        this.protocol = protocol;
        this.srcPort = srcPort;
        this.dstPort = dstPort;
        this.srcAddr = srcAddr;
        this.dstAddr = dstAddr;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FlowKey)) return false;
        FlowKey other = (FlowKey) o;
        return protocol == other.protocol && srcPort == other.srcPort && dstPort == other.dstPort
                && srcAddr.equals(other.srcAddr) && dstAddr.equals(other.dstAddr);
    }

    @Override
    public int hashCode() {
        return Objects.hash(protocol, srcPort, dstPort, srcAddr, dstAddr);
    }
}
