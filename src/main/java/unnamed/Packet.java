/*
 * A mutable holder that PacketParser fills field by field; the addresses are copies, 4 bytes for
 * IPv4 and 16 for IPv6, and the ports stay 0 for ICMP.
 */
package unnamed;

/**
 * One IPv4 or IPv6 packet read from the TUN device, as PacketParser found it: offsets point into
 * the packet's bytes. ICMP packets have no ports and their payload starts at transportOffset.
 */
public final class Packet {
    public byte version;
    public int protocol;
    public byte[] srcAddr;
    public byte[] dstAddr;
    public int srcPort;
    public int dstPort;
    public int transportOffset;
    public int payloadOffset;
    public int payloadLength;
}
