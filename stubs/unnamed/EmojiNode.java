// Stands in for emoji2's MetadataRepo.Node, the codepoint tree the shrunk SupportActionModeWrapper fills.
package unnamed;

import android.util.SparseArray;

public final class EmojiNode {
    public final SparseArray<EmojiNode> children;
    /** The emoji whose sequence ends here, or null. */
    public EmojiEntry entry;

    public EmojiNode(int capacity) {
        children = new SparseArray<>(capacity);
    }

    /** Adds entry under the path of its codepoints start to end, both included. */
    public void put(EmojiEntry entry, int start, int end) {
        int codepoint = entry.codepointAt(start);
        EmojiNode child = children.get(codepoint);
        if (child == null) {
            child = new EmojiNode(1);
            children.put(codepoint, child);
        }
        if (end > start) {
            child.put(entry, start + 1, end);
        } else {
            child.entry = entry;
        }
    }
}
