package unnamed;

import android.graphics.drawable.Drawable;

/** How an app is shown: its label, its package and its icon. */
public final class AppInfo {
    public final CharSequence title;
    public final CharSequence subtitle;
    public final Drawable icon;

    public AppInfo(CharSequence title, CharSequence subtitle, Drawable icon) {
        this.title = title;
        this.subtitle = subtitle;
        this.icon = icon;
    }
}
