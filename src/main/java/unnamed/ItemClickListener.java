/*
 * Handles taps in the app screen's list by asking for confirmation and then calling the activity's
 * addBlockRule.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;

import com.mitetro.net.R;
import com.mitetro.net.ui.AppDetailActivity;

/** kind 0: a tapped connection offers to block its domain, or its address when it has none. */
public final class ItemClickListener implements AdapterView.OnItemClickListener {
    public final AppDetailActivity activity;
    public final byte kind;

    public ItemClickListener(AppDetailActivity activity, byte kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object row = activity.rowAdapter.getItem(position);
        // Header and empty rows are not ConnectionRows, so taps on them do nothing.
        if (!(row instanceof ConnectionRow)) return;
        FlowRecord flow = ((ConnectionRow) row).flow;
        // Type and value are fixed as locals at tap time, so the dialog's button adds a rule for
        // exactly the text shown, even if the record changes meanwhile.
        RuleTarget type = flow.domain != null ? RuleTarget.DOMAIN : RuleTarget.IP;
        String value = flow.domain != null ? flow.domain : flow.dstIp;
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.block_target, value))
                .setPositiveButton(R.string.block, (dialog, which) -> activity.addBlockRule(type, value, "", 3))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
