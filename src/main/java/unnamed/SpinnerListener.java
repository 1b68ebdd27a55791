/*
 * Reacts to the journal's order spinner: any position other than 0 means oldest first, and every
 * selection sets the flag before asking the activity to refresh its lines.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.mitetro.net.ui.JournalActivity;

/** kind 0: the journal's order, item 0 newest first, item 1 oldest first. */
public final class SpinnerListener implements AdapterView.OnItemSelectedListener {
    public final JournalActivity activity;
    public final byte kind;

    public SpinnerListener(JournalActivity activity, byte kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        activity.newestFirst = position == 0;
        activity.refreshLines();
    }

    /**
     * A cleared selection leaves the current order and lines unchanged.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
