package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stateless IP/TCP packet builders and checksum helpers.
 */
public final class IpPacketUtils {

    /**
     * Shared by all threads; only its low 16 bits are used as the IPv4 id.
     */
    public static final AtomicInteger idCounter = new AtomicInteger();

    /** Write a big-endian 16-bit value into {@code buf} at {@code off}. */
    public static void putShort(byte[] buf, int off, int value) {
        // Only the low 16 bits of value are written.
        buf[off] = (byte) (value >>> 8);
        buf[off + 1] = (byte) value;
    }

    /** Write a big-endian 32-bit value into {@code buf} at {@code off}. */
    public static void putInt(byte[] buf, int off, int value) {
        buf[off] = (byte) (value >>> 24);
        buf[off + 1] = (byte) (value >>> 16);
        buf[off + 2] = (byte) (value >>> 8);
        buf[off + 3] = (byte) value;
    }

    /** Adds the big-endian 16-bit words of {@code data[off .. off+len)} to {@code sum}. */
    public static long sumWords(byte[] data, int off, int len, long sum) {
        int end = off + len;
        while (off + 1 < end) {
            sum += ((data[off] & 0xff) << 8) | (data[off + 1] & 0xff);
            off += 2;
        }
        // An odd trailing byte counts as the high byte of a word whose low byte is zero.
        if (off < end) {
            sum += (data[off] & 0xff) << 8;
        }
        return sum;
    }

    /** Fold a 32-bit sum down to a 16-bit one's-complement checksum. */
    public static int foldChecksum(long sum) {
        // Carries are folded back in until the sum fits 16 bits. 0x12345 folds to 0x2346, and its
        // complement is 0xDCB9.
        while ((sum >>> 16) != 0) {
            sum = (sum & 0xffff) + (sum >>> 16);
        }
        return (int) ((~sum) & 0xffff);
    }

    /**
     * Compute the checksum over the pseudo-header + segment.
     * The caller must have zeroed the checksum field in the segment
     * before calling.
     */
    public static int pseudoChecksum(
            int protocol, int tcpOff, int tcpLen, byte[] packet, byte[] src, byte[] dst) {
        long sum = sumWords(src, 0, src.length, 0);
        sum = sumWords(dst, 0, dst.length, sum);
        // Protocol and segment length complete the pseudo-header; src and dst are 4 bytes for IPv4
        // and 16 for IPv6.
        sum += protocol + tcpLen;
        sum = sumWords(packet, tcpOff, tcpLen, sum);
        return foldChecksum(sum);
    }

    /**
     * Build an IPv4 or IPv6 TCP packet.
     */
    public static byte[] buildPacket(
            int version,
            byte[] src,
            byte[] dst,
            int srcPort,
            int dstPort,
            int seq,
            int ack,
            int flags,
            int window,
            byte[] payload,
            int payloadLen,
            boolean withMss) {
        // The TCP header is 20 bytes, or 24 with the MSS option. IPv4 with MSS and 100 payload
        // bytes gives tcpLen 124 and a 144-byte packet.
        int tcpLen = (withMss ? 24 : 20) + payloadLen;
        int hdrLen = version == 4 ? 20 : 40;
        byte[] pkt = new byte[hdrLen + tcpLen];

        // IP header
        writeHeader(version, 6, tcpLen, pkt, src, dst);

        // TCP header
        int off = hdrLen;
        putShort(pkt, off, srcPort);
        off += 2;
        putShort(pkt, off, dstPort);
        off += 2;
        putInt(pkt, off, seq);
        off += 4;
        putInt(pkt, off, ack);
        off += 4;
        // Header length in 32-bit words, in the high nibble: 24 / 4 = 6 gives 0x60.
        pkt[off++] = (byte) ((withMss ? 24 : 20) / 4 << 4); // data offset
        pkt[off++] = (byte) flags; // flags
        putShort(pkt, off, window);
        off += 2;
        // skip checksum and urgent pointer
        off += 4;
        if (withMss) {
            pkt[off++] = 2; // kind: MSS
            pkt[off++] = 4; // len
            putShort(pkt, off, 1360); // value
            off += 2;
        }
        // Payload
        if (payload != null && payloadLen > 0) {
            // The payload array must hold at least payloadLen bytes.
            System.arraycopy(payload, 0, pkt, hdrLen + (withMss ? 24 : 20), payloadLen);
        }

        // Finalize TCP checksum
        int tcpOff = hdrLen;
        // The checksum sits 16 bytes into the TCP header.
        putShort(pkt, tcpOff + 16, pseudoChecksum(6, tcpOff, tcpLen, pkt, src, dst));
        return pkt;
    }

    /** Write the IP header portion of a synthetic packet. */
    public static void writeHeader(
            int version, int protocol, int payloadLen, byte[] pkt, byte[] src, byte[] dst) {
        if (version == 4) {
            pkt[0] = 0x45; // version 4, ihl 5
            putShort(pkt, 2, 20 + payloadLen); // total length
            putShort(pkt, 4, idCounter.incrementAndGet() & 0xffff); // id
            putShort(pkt, 6, 0x4000); // flags: DF
            pkt[8] = 64; // ttl
            pkt[9] = (byte) protocol;
            System.arraycopy(src, 0, pkt, 12, 4);
            System.arraycopy(dst, 0, pkt, 16, 4);
            // The checksum field is still zero while the header is summed.
            long csum = sumWords(pkt, 0, 20, 0);
            putShort(pkt, 10, foldChecksum(csum));
        } else {
            pkt[0] = 0x60; // version 6
            // IPv6 has no header checksum; the length excludes the 40-byte header.
            putShort(pkt, 4, payloadLen); // payload length
            pkt[6] = (byte) protocol; // next header
            pkt[7] = 64; // hop limit
            System.arraycopy(src, 0, pkt, 8, 16);
            System.arraycopy(dst, 0, pkt, 24, 16);
        }
    }
}
