// Stands in for appcompat's internal MenuBuilder.Callback, which CompatWrapper implements.
package unnamed;

import android.view.MenuItem;

public interface MenuBuilderListener {
    boolean onMenuItemSelected(MenuModel menu, MenuItem menuItem);

    void notifyMenuChanged(MenuModel menu);
}
