package unnamed;

import java.util.Arrays;
import java.util.List;

public final class ByteUtils {
    public static List asList(Object[] items) {
        return Arrays.asList(items);
    }

    public static byte[] copyOfRange(byte[] data, int from, int to) {
        return Arrays.copyOfRange(data, from, to);
    }
}
