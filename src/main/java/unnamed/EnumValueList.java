/*
 * Wraps the constants array without copying, so a bad index fails in the array itself;
 * AbstractList makes add and set throw UnsupportedOperationException.
 */
package unnamed;

import java.util.AbstractList;

/** An enum's constants as a read-only list, in declaration order. */
public final class EnumValueList extends AbstractList<Enum<?>> {
    public final Enum<?>[] values;

    public EnumValueList(Enum<?>[] values) {
        this.values = values;
    }

    @Override
    public Enum<?> get(int index) {
        return values[index];
    }

    @Override
    public int size() {
        return values.length;
    }
}
