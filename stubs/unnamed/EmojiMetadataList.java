// Stands in for emoji2's flatbuffers MetadataList, the root table the shrunk SupportActionModeWrapper reads.
package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class EmojiMetadataList extends FlatTable {
    /** The root table of a flatbuffer: its first int is the root's offset. */
    public EmojiMetadataList(ByteBuffer buffer) {
        super(buffer.order(ByteOrder.LITTLE_ENDIAN), buffer.getInt(buffer.position()) + buffer.position());
    }
}
