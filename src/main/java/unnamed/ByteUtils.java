package unnamed;

import java.util.Arrays;

public final class ByteUtils {
    public static byte[] copyOfRange(byte[] data, int from, int to) {
        return Arrays.copyOfRange(data, from, to);
    }
}
