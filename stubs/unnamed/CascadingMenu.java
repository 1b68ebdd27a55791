// Stands in for appcompat's internal CascadingMenuPopup, which the shrunk hover code in CompatWrapper refers to.
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public final class CascadingMenu {
    public final Handler hoverHandler = new Handler(Looper.getMainLooper());
    /** ShownMenuInfo of each menu showing, outermost first. */
    public final ArrayList showingMenus = new ArrayList();
}
