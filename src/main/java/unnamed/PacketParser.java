/*
 * Reads the network and transport headers of a raw IP packet into a Packet, and fetches TCP
 * sequence and acknowledgement numbers straight from the bytes. Every offset is computed from the
 * packet's own header fields, and the array's length is taken as the packet's end, so the array
 * must hold exactly one packet.
 */
package unnamed;

import java.util.Arrays;

public final class PacketParser {
    /**
     * Parses a whole packet (after reassembly). Gives null for packets too short for their headers
     * and for transports other than TCP, UDP, ICMP and ICMPv6.
     */
    public static Packet parse(byte[] buf) {
        int end = buf.length;
        // 20 bytes is the smallest IPv4 header; IPv6 is checked against its 40-byte header below.
        if (end < 20) return null;
        Packet p = new Packet();
        // The version is the high nibble of the first byte: 0x45 gives 4 and 0x60 gives 6.
        int version = (buf[0] >>> 4) & 15;
        int protocol;
        int toff;
        if (version == 4) {
            // The IPv4 header length counts 32-bit words: a low nibble of 5 gives 20 bytes and 15
            // gives 60.
            toff = (buf[0] & 15) * 4;
            protocol = buf[9] & 0xff;
            p.srcAddr = Arrays.copyOfRange(buf, 12, 16);
            p.dstAddr = Arrays.copyOfRange(buf, 16, 20);
        } else if (version == 6 && end >= 40) {
            protocol = buf[6] & 0xff;
            toff = 40;
            // Hop-by-hop, routing and destination options headers are stepped over.
            while ((protocol == 0 || protocol == 43 || protocol == 60) && toff + 2 <= end) {
                protocol = buf[toff] & 0xff;
                // Each extension header's length byte counts 8-byte units beyond the first, so a
                // value of 0 advances 8 bytes and 2 advances 24.
                toff += ((buf[toff + 1] & 0xff) + 1) * 8;
            }
            p.srcAddr = Arrays.copyOfRange(buf, 8, 24);
            p.dstAddr = Arrays.copyOfRange(buf, 24, 40);
        } else {
            return null;
        }
        p.version = (byte) version;
        p.protocol = protocol;
        p.transportOffset = toff;
        if (protocol == 6) {
            // The TCP header needs its 20 fixed bytes before its data offset can be read.
            if (toff + 20 > end) return null;
            // The data offset is the high nibble of header byte 12, in 32-bit words: 0x50 gives 20
            // and 0x80 gives 32.
            p.payloadOffset = toff + ((buf[toff + 12] & 0xff) >>> 4) * 4;
        } else if (protocol == 17) {
            p.payloadOffset = toff + 8;
        } else if (protocol == 1 || protocol == 58) {
            // ICMP and ICMPv6 payloads start at the transport header itself.
            p.payloadOffset = toff;
        } else {
            return null;
        }
        // Rejects any header that runs past the packet's end, which would otherwise make
        // payloadLength negative.
        if (p.payloadOffset > end) return null;
        if (protocol == 6 || protocol == 17) {
            p.srcPort = NullChecks.readUnsignedShort(toff, buf);
            p.dstPort = NullChecks.readUnsignedShort(toff + 2, buf);
        }
        // payloadLength runs to the array's end rather than to a length field in the header.
        p.payloadLength = end - p.payloadOffset;
        return p;
    }

    /** The TCP sequence number of the segment whose header starts at toff. */
    public static int readSeq(int toff, byte[] buf) {
        // The number is unsigned 32-bit in the packet but comes back as an int, so values from
        // 2^31 up appear negative.
        return NullChecks.readInt(toff + 4, buf);
    }

    /** The TCP acknowledgement number of the segment whose header starts at toff. */
    public static int readAck(int toff, byte[] buf) {
        return NullChecks.readInt(toff + 8, buf);
    }
}
