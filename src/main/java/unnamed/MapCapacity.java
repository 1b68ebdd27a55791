/*
 * Copies a map into a LinkedHashMap without one key, leaving the given map untouched and keeping
 * the source's iteration order.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapCapacity {
    /** A new map of the entries but key's. */
    public static Map without(Map map, Object key) {
        LinkedHashMap copy = new LinkedHashMap(map);
        copy.remove(key);
        return copy;
    }
}
