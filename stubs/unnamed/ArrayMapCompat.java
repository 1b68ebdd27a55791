// Stands in for collection's ArrayMap as the shrunk SupportActionModeWrapper uses it; hands on to SimpleArrayMap.
package unnamed;

import androidx.collection.SimpleArrayMap;

public final class ArrayMapCompat extends SimpleArrayMap<Object, Object> {
    public ArrayMapCompat(int capacity) {
        super(capacity);
    }
}
