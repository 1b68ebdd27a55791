// Stands in for core's ContentInfoCompat, the content that CompatWrapper's builder makes.
package unnamed;

public final class ContentPayload {
    public final ContentSource compat;

    public ContentPayload(ContentSource compat) {
        this.compat = compat;
    }
}
