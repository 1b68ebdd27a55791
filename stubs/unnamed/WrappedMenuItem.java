// Stands in for appcompat's platform MenuItem wrapper that the shrunk SupportActionModeWrapper makes; hands on to MenuItemWrapperICS.
package unnamed;

import android.content.Context;

import androidx.appcompat.view.menu.MenuItemWrapperICS;

public final class WrappedMenuItem extends MenuItemWrapperICS {
    public WrappedMenuItem(Context context, CompatMenuItem item) {
        super(context, item);
    }
}
