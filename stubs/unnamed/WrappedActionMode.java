// Stands in for appcompat's SupportActionModeWrapper, the platform ActionMode the shrunk copy hands its callback; hands on to it.
package unnamed;

import android.content.Context;

public final class WrappedActionMode extends androidx.appcompat.view.SupportActionModeWrapper {
    public final CompatActionMode mode;

    public WrappedActionMode(Context context, CompatActionMode mode) {
        super(context, mode);
        this.mode = mode;
    }
}
