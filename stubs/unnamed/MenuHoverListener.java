// Stands in for appcompat's internal MenuItemHoverListener, which CompatWrapper implements.
package unnamed;

import android.view.MenuItem;

public interface MenuHoverListener {
    void removePendingCallbacks(MenuModel menu, MenuItem menuItem);

    void postDelayedAction(MenuModel menu, MenuItemModel item);
}
