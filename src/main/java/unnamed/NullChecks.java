/*
 * Small static helpers for null-tolerant string equality, big-endian reads from byte arrays and
 * host suffix matching.
 */
package unnamed;

public final class NullChecks {
    public static boolean equalTo(String a, String b) {
        // Two nulls are equal; a null and a non-null string never are.
        return a == null ? b == null : a.equals(b);
    }

    /** The big-endian 16-bit value at off. */
    public static int readUnsignedShort(int off, byte[] data) {
        // Masking with 0xff undoes sign extension: bytes 0x01 0xBB give 443.
        return (data[off] & 0xff) << 8 | data[off + 1] & 0xff;
    }

    /** The big-endian 32-bit value at off. */
    public static int readInt(int off, byte[] data) {
        // The result is a signed int, so a first byte of 0x80 or more gives a negative number.
        return (data[off] & 0xff) << 24 | (data[off + 1] & 0xff) << 16 | (data[off + 2] & 0xff) << 8 | data[off + 3] & 0xff;
    }

    /** A host matches a pattern equal to it or one of its parent domains; a null pattern never. */
    public static boolean matchesHost(String pattern, String host) {
        // The leading dot is required: pattern example.com matches a.example.com but not
        // badexample.com.
        return pattern != null && host != null && (host.equals(pattern) || host.endsWith("." + pattern));
    }
}
