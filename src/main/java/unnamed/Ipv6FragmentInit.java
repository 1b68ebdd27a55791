/*
 * Supplies the stored header bytes; get returns the same array on every call, not a copy, so
 * changes to it show through.
 */
package unnamed;

import java.util.function.Supplier;

/** The IPv6 header bytes before the fragment header, which ends at offset. */
public final class Ipv6FragmentInit implements Supplier<byte[]> {
    public final byte[] header;
    public final IntHolder offset;

    public Ipv6FragmentInit(byte[] header, IntHolder offset) {
        this.header = header;
        this.offset = offset;
    }

    @Override
    public byte[] get() {
        return header;
    }
}
