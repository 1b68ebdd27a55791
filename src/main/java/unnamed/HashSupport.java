/*
 * Helpers for building hash maps.
 */
package unnamed;

import java.util.LinkedHashMap;

public final class HashSupport {
    /** A hash map capacity that holds size entries without rehashing. */
    public static int capacityFor(int size) {
        // Sizes 0 to 2 get one extra slot; from 3 up the size is divided by the 0.75 load factor,
        // so 12 gives 17.
        if (size < 3) return size + 1;
        if (size < (1 << 30)) return (int) (size / 0.75f + 1.0f);
        // At 2^30 and above the capacity is capped at Integer.MAX_VALUE.
        return Integer.MAX_VALUE;
    }

    /** A map of the sequence's Pairs, in order; a later pair replaces an earlier one's value. */
    public static LinkedHashMap toMap(Iterable pairs) {
        LinkedHashMap map = new LinkedHashMap();
        for (Object o : pairs) {
            Pair pair = (Pair) o;
            map.put(pair.first, pair.second);
        }
        return map;
    }
}
