// Stands in for emoji2's EmojiCompat.MetadataRepoLoader, which CompatWrapper implements.
package unnamed;

public interface MetadataLoader {
    void load(DnsCodec loaderCallback);
}
