// Stands in for core's ResourcesCompat.FontCallback, which the shrunk FontCallbackAdapter tells.
package unnamed;

import android.graphics.Typeface;

public interface FontLoadListener {
    void onFontLoaded(Typeface typeface, boolean fromCache);

    void onFontRetrievalFailed(int reason);
}
