// Stands in for appcompat's menu item as the shrunk SupportActionModeWrapper receives it; hands on to ActionMenuItem.
package unnamed;

import android.content.Context;

import androidx.appcompat.view.menu.ActionMenuItem;

public class CompatMenuItem extends ActionMenuItem {
    public CompatMenuItem(Context context, int group, int id, int categoryOrder, int ordering, CharSequence title) {
        super(context, group, id, categoryOrder, ordering, title);
    }
}
