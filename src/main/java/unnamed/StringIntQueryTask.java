/*
 * A Supplier whose get returns a fresh copy of the first length bytes of data on every call, so
 * later writes to data do not reach it.
 */
package unnamed;

import java.util.Arrays;
import java.util.function.Supplier;

/** kind 2: a copy of the first length bytes of data, an IPv4 fragment's header. */
public final class StringIntQueryTask implements Supplier<byte[]> {
    public final byte[] data;
    public final int length;
    public final byte kind;

    public StringIntQueryTask(byte[] data, int length, byte kind) {
        this.data = data;
        this.length = length;
        this.kind = kind;
    }

    @Override
    public byte[] get() {
        // copyOf pads with zeros when length exceeds the array and throws on a negative length.
        return Arrays.copyOf(data, length);
    }
}
