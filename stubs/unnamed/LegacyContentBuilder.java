// Stands in for core's ContentInfoCompat builder before API 31, which the shrunk input connection uses; the content is itself.
package unnamed;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;

public final class LegacyContentBuilder implements ContentBuilder, ContentSource {
    public ClipData clip;
    public int source;
    public int flags;
    public Uri linkUri;
    public Bundle extras;

    @Override
    public ContentPayload build() {
        return new ContentPayload(this);
    }

    @Override
    public void setLinkUri(Uri uri) {
        linkUri = uri;
    }

    @Override
    public void setExtras(Bundle bundle) {
        extras = bundle;
    }

    @Override
    public void setFlags(int flags) {
        this.flags = flags;
    }

    @Override
    public ClipData getClip2() {
        return clip;
    }

    @Override
    public int getFlags2() {
        return flags;
    }

    @Override
    public int getSource2() {
        return source;
    }

    /** There is no platform content before API 31. */
    @Override
    public ContentInfo getContentInfo() {
        return null;
    }
}
