// Stands in for core's internal ContentInfoCompat.BuilderCompat, which CompatWrapper and the input connection copy use.
package unnamed;

import android.net.Uri;
import android.os.Bundle;

public interface ContentBuilder {
    ContentPayload build();

    void setLinkUri(Uri uri);

    void setExtras(Bundle bundle);

    void setFlags(int flags);
}
