// Stands in for emoji2's EmojiMetadata: entry index of the metadata list that the shrunk SupportActionModeWrapper builds from.
package unnamed;

public final class EmojiEntry {
    public final SupportActionModeWrapper repo;
    public final int index;

    public EmojiEntry(SupportActionModeWrapper repo, int index) {
        this.repo = repo;
        this.index = index;
    }

    /** This entry's table in the list's vector of emoji (field 6). */
    public FlatTable metadata() {
        return ((EmojiMetadataList) repo.first).tableAt(6, index);
    }

    /** Codepoint i of this emoji's sequence (field 16). */
    public int codepointAt(int i) {
        return metadata().intAt(16, i);
    }
}
