/*
 * Queues items first-in first-out in a circular array that doubles when full. addLast writes at
 * head plus size, wrapped, and removeFirst takes from head. removeFirst requires size > 0, so
 * check isEmpty first.
 */
package unnamed;

/** A growable ring of buffers waiting for the server: head is the oldest. */
public final class WriteQueue {
    public Object[] items = new Object[8];
    public int head;
    public int size;

    public boolean isEmpty() {
        return size == 0;
    }

    public void addLast(Object item) {
        // Growing copies the items in queue order, so the oldest lands at index 0. For example, a
        // full array of 8 with head 5 copies slots 5..7 and then 0..4 into slots 0..7 of a new
        // 16-slot array.
        if (size == items.length) {
            Object[] grown = new Object[items.length * 2];
            for (int i = 0; i < size; i++) grown[i] = items[(head + i) % items.length];
            items = grown;
            head = 0;
        }
        items[(head + size) % items.length] = item;
        size++;
    }

    public Object removeFirst() {
        Object item = items[head];
        items[head] = null;
        head = (head + 1) % items.length;
        size--;
        return item;
    }
}
