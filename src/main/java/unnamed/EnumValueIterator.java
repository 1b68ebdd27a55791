/*
 * Walks an EnumValueList by index from 0, reading size on each hasNext; calling next past the end
 * throws NoSuchElementException.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class EnumValueIterator implements Iterator<Enum<?>> {
    public final EnumValueList list;
    public int index;

    public EnumValueIterator(EnumValueList list) {
        this.list = list;
    }

    @Override
    public boolean hasNext() {
        return index < list.size();
    }

    @Override
    public Enum<?> next() {
        if (!hasNext()) throw new NoSuchElementException();
        return list.get(index++);
    }
}
