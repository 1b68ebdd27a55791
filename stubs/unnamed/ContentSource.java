// Stands in for core's internal ContentInfoCompat.Compat, which CompatWrapper implements.
package unnamed;

import android.content.ClipData;
import android.view.ContentInfo;

public interface ContentSource {
    ClipData getClip2();

    int getFlags2();

    int getSource2();

    ContentInfo getContentInfo();
}
