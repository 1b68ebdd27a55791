// Stands in for emoji2's flatbuffers Table, which the shrunk SupportActionModeWrapper reads: a table at position in buffer.
package unnamed;

import java.nio.ByteBuffer;

public class FlatTable {
    public final ByteBuffer buffer;
    public final int position;

    public FlatTable(ByteBuffer buffer, int position) {
        this.buffer = buffer;
        this.position = position;
    }

    /**
     * Where field (a vtable offset: 4 for the first field, 6 for the second, ...) starts, relative
     * to position; 0 when the table does not hold it.
     */
    public int fieldOffset(int field) {
        int vtable = position - buffer.getInt(position);
        return field < buffer.getShort(vtable) ? buffer.getShort(vtable + field) : 0;
    }

    /** The table that the vector at field holds at index. */
    public FlatTable tableAt(int field, int index) {
        int vector = fieldOffset(field) + position;
        vector += buffer.getInt(vector);
        int element = vector + 4 + index * 4;
        return new FlatTable(buffer, element + buffer.getInt(element));
    }

    /** The int that the vector at field holds at index. */
    public int intAt(int field, int index) {
        int vector = fieldOffset(field) + position;
        vector += buffer.getInt(vector);
        return buffer.getInt(vector + 4 + index * 4);
    }
}
