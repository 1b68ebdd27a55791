package unnamed;

import android.widget.CompoundButton;

import com.mitetro.net.ui.AppDetailActivity;

/**
 * The app screen's block switches. kind 0 blocks both directions (mask 3) or none; kind 1 the
 * outgoing bit (1); kind 2 the incoming bit (2). Changes made by updateSwitches are ignored.
 */
public final class CheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final AppDetailActivity activity;
    public final byte kind;

    public CheckedListener(AppDetailActivity activity, byte kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        if (activity.updatingSwitches) return;
        if (kind == 0) {
            activity.applyMask(checked ? 3 : 0);
        } else {
            activity.setMaskBit(kind, checked);
        }
    }
}
