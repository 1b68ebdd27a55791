// Stands in for core's InputContentInfoCompat (kinds 15 and 16) and ContentInfoCompat's API 31 builder, which the shrunk input connection uses.
package unnamed;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;

/**
 * kind 15 holds a platform InputContentInfo, kind 16 holds a kind 15 holder. Built from a clip, it
 * is a content builder that hands on to CompatWrapper's platform builder.
 */
public final class CompatHolder implements ContentBuilder {
    public final Object value;
    public final byte kind;

    public CompatHolder(Object value, byte kind) {
        this.value = value;
        this.kind = kind;
    }

    public CompatHolder(ClipData clip, int source) {
        this.value = new CompatWrapper(clip, source);
        this.kind = 7;
    }

    @Override
    public ContentPayload build() {
        return ((CompatWrapper) value).build();
    }

    @Override
    public void setLinkUri(Uri uri) {
        ((CompatWrapper) value).setLinkUri(uri);
    }

    @Override
    public void setExtras(Bundle bundle) {
        ((CompatWrapper) value).setExtras(bundle);
    }

    @Override
    public void setFlags(int flags) {
        ((CompatWrapper) value).setFlags(flags);
    }
}
