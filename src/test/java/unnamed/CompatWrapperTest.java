/*
 * Exercises CompatWrapper as an IP fragment reassembler: each packet goes through reassemblePacket
 * with a length, which gives back a whole packet once all of it has arrived, and null while
 * fragments are pending or the input is rejected. Helpers build a 60-byte IPv4 UDP datagram and
 * cut it into fragments, or build IPv6 fragments that carry a fragment header. The tests feed
 * these out of order, with duplicates, conflicts and malformed headers, and inspect the pending
 * buffers through the target map. Each test method gets its own reassembler, so buffers left by
 * one feed carry into the next feed within a test.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.Map;

public class CompatWrapperTest {
    final CompatWrapper reassembler = new CompatWrapper((byte) 0);

    /** A UDP datagram of 40 payload bytes from 10.0.0.2 to 93.184.216.34. */
    static byte[] datagram() {
        byte[] payload = new byte[40];
        // Each offset gets a distinct byte value (i * 7 + 1), so a fragment copied to the wrong
        // place fails the array comparison.
        for (int i = 0; i < payload.length; i++) payload[i] = (byte) (i * 7 + 1);
        byte[] packet = new byte[20 + payload.length];
        IpPacketUtils.writeHeader(4, 17, payload.length, packet, new byte[]{10, 0, 0, 2}, new byte[]{93, (byte) 184, (byte) 216, 34});
        // No flags: the reassembled header must come back the same.
        packet[6] = 0;
        // The checksum field is zeroed before the header is summed, so the folded sum stored back
        // makes the header verify to zero, which the reassembled copy is later checked for.
        packet[10] = packet[11] = 0;
        IpPacketUtils.putShort(packet, 10, IpPacketUtils.foldChecksum(IpPacketUtils.sumWords(packet, 0, 20, 0)));
        System.arraycopy(payload, 0, packet, 20, payload.length);
        return packet;
    }

    /** An IPv4 fragment of whole holding payload bytes [from, to). */
    static byte[] fragment(byte[] whole, int from, int to, boolean more) {
        byte[] f = new byte[20 + to - from];
        System.arraycopy(whole, 0, f, 0, 20);
        System.arraycopy(whole, 20 + from, f, 20, to - from);
        IpPacketUtils.putShort(f, 2, f.length);
        // The offset field counts 8-byte units, and 0x2000 marks more fragments: from 16 with more
        // gives 0x2002, and from 32 with none gives 0x0004.
        IpPacketUtils.putShort(f, 6, (more ? 0x2000 : 0) | from / 8);
        return f;
    }

    private byte[] feed(byte[] packet) {
        // Passes the array's own length, unlike the tests that pass a shorter or longer one.
        return reassembler.reassemblePacket(packet.length, packet);
    }

    @Test
    public void reassemblesIpv4FragmentsOutOfOrder() {
        byte[] whole = datagram();
        byte[] first = fragment(whole, 0, 16, true);
        // The last fragment arrives first, and the gap before it keeps the result null.
        assertNull(feed(fragment(whole, 32, 40, false)));
        assertNull(feed(first));
        // An identical repeat neither completes nor drops the datagram, since the middle fragment
        // still completes it afterwards.
        assertNull(feed(first.clone()));
        byte[] packet = feed(fragment(whole, 16, 32, true));
        assertArrayEquals(whole, packet);
        assertEquals(0, IpPacketUtils.foldChecksum(IpPacketUtils.sumWords(packet, 0, 20, 0)));
        // Completion removes the datagram's buffer, leaving the map empty.
        assertTrue(((Map<?, ?>) reassembler.target).isEmpty());

        // A repeat of an offset with other bytes drops the whole datagram.
        byte[] conflicting = fragment(whole, 0, 16, true);
        // Byte 25 is payload byte 5, inside the range the first copy already supplied.
        conflicting[25] ^= 1;
        assertNull(feed(first));
        assertNull(feed(conflicting));
        // Once the datagram is dropped, the remaining fragments start a new buffer that lacks
        // bytes 0 to 16, so nothing completes.
        assertNull(feed(fragment(whole, 16, 32, true)));
        assertNull(feed(fragment(whole, 32, 40, false)));
    }

    @Test
    public void passesWholePacketsAndRejectsBadHeaders() {
        byte[] whole = datagram();
        byte[] padded = Arrays.copyOf(whole, whole.length + 9);
        // A length beyond the header's total length is trimmed: 69 bytes are supplied and the
        // 60-byte datagram comes back.
        assertArrayEquals(whole, reassembler.reassemblePacket(padded.length, padded));
        // 19 is shorter than the 20-byte minimum IPv4 header.
        assertNull(reassembler.reassemblePacket(19, whole));
        byte[] shortIhl = whole.clone();
        // 0x44 is version 4 with a header length of 4 words, so 16 bytes, below the minimum.
        shortIhl[0] = 0x44;
        assertNull(feed(shortIhl));
        byte[] overlong = whole.clone();
        // The header claims 61 bytes while only 60 are supplied.
        IpPacketUtils.putShort(overlong, 2, whole.length + 1);
        assertNull(feed(overlong));
        // A version-6 packet needs a 40-byte header, and only 39 bytes are given.
        assertNull(reassembler.reassemblePacket(39, new byte[]{0x60, 0, 0, 0, 0, 0, 17, 64, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}));
    }

    @Test
    public void reassemblesIpv6WithFragmentHeader() {
        byte[] payload = new byte[24];
        for (int i = 0; i < payload.length; i++) payload[i] = (byte) (100 + i);
        byte[] src = new byte[16];
        byte[] dst = new byte[16];
        src[15] = 1;
        dst[0] = 0x20;
        dst[15] = 2;
        byte[] part1 = v6Fragment(src, dst, payload, 0, 16, true);
        byte[] part2 = v6Fragment(src, dst, payload, 16, 24, false);
        assertNull(feed(part2));
        // The result has the fragment header stripped: a plain 40-byte header naming UDP with a
        // payload length of 24, followed by the payload.
        byte[] packet = feed(part1);

        byte[] expected = new byte[40 + payload.length];
        IpPacketUtils.writeHeader(6, 17, payload.length, expected, src, dst);
        System.arraycopy(payload, 0, expected, 40, payload.length);
        assertArrayEquals(expected, packet);
        // A fragment header running past the packet gives null.
        assertNull(reassembler.reassemblePacket(44, part1));
    }

    static byte[] v6Fragment(byte[] src, byte[] dst, byte[] payload, int from, int to, boolean more) {
        // 48 bytes are the 40-byte IPv6 header plus the 8-byte fragment header; next header 44
        // leads to the fragment header, whose first byte names UDP.
        byte[] f = new byte[48 + to - from];
        IpPacketUtils.writeHeader(6, 44, f.length - 40, f, src, dst);
        f[40] = 17;
        // Because from is a multiple of 8, it already sits in the offset bits above the low three
        // bits; the low bit marks more fragments, so the second part gives 0x0010.
        IpPacketUtils.putShort(f, 42, from | (more ? 1 : 0));
        // Both parts share this identification, which is what joins them.
        IpPacketUtils.putInt(f, 44, 0x12345678);
        System.arraycopy(payload, from, f, 48, to - from);
        return f;
    }

    @Test
    public void evictsIdleBuffersAndCapsTheirNumber() {
        byte[] whole = datagram();
        Map<?, ?> buffers = (Map<?, ?>) reassembler.target;
        // Each of the 300 identifications opens its own buffer, and the count is held at 256.
        for (int id = 0; id < 300; id++) {
            byte[] f = fragment(whole, 0, 16, true);
            IpPacketUtils.putShort(f, 4, id);
            feed(f);
        }
        assertEquals(256, buffers.size());
        // Ageing every buffer by 31 seconds makes the next feed evict them all, leaving only the
        // buffer that the new fragment opened.
        for (Object buffer : buffers.values()) ((FragmentBuffer) buffer).lastUpdated -= 31_000;
        feed(fragment(whole, 0, 16, true));
        assertEquals(1, buffers.size());
    }
}
