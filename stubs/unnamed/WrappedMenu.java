// Stands in for appcompat's platform Menu wrapper that the shrunk SupportActionModeWrapper makes; hands on to MenuWrapperICS.
package unnamed;

import android.content.Context;

import androidx.appcompat.view.menu.MenuWrapperICS;

public final class WrappedMenu extends MenuWrapperICS {
    public WrappedMenu(Context context, CompatMenu menu) {
        super(context, menu);
    }
}
