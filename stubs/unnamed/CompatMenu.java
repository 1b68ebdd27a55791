// Stands in for appcompat's menu as the shrunk SupportActionModeWrapper receives it; hands on to MenuBuilder.
package unnamed;

import android.content.Context;

import androidx.appcompat.view.menu.MenuBuilder;

public class CompatMenu extends MenuBuilder {
    public CompatMenu(Context context) {
        super(context);
    }
}
