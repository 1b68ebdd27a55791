package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class AppInfoLoader {
    public final Context context;

    public AppInfoLoader(Context context) {
        this.context = context;
    }

    /** The installed app's label, package and icon; the key and a default icon for another key. */
    public AppInfo load(AppRecord record) {
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo app = pm.getApplicationInfo(record.key, 0);
            return new AppInfo(pm.getApplicationLabel(app), app.packageName, pm.getApplicationIcon(app));
        } catch (PackageManager.NameNotFoundException e) {
            return new AppInfo(record.key, null, pm.getDefaultActivityIcon());
        }
    }
}
