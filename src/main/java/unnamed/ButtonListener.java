package unnamed;

import android.content.Intent;
import android.view.View;

import com.mitetro.net.journal.FlowJournal;
import com.mitetro.net.ui.JournalActivity;

/**
 * The journal's buttons. kind 0: the next page. kind 1: clear the journal. kind 2: export it as
 * CSV to a document the user creates (request code 41).
 */
public final class ButtonListener implements View.OnClickListener {
    public final JournalActivity activity;
    public final byte kind;

    public ButtonListener(JournalActivity activity, byte kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0:
                FlowJournal.INSTANCE.pageAsync(activity.pageSize, activity.pageIndex, new JournalCallback(activity, (byte) 0));
                return;
            case 1:
                FlowJournal.INSTANCE.clear();
                activity.flows = Constants.EMPTY;
                activity.pageIndex = 0;
                activity.refreshLines();
                return;
            default:
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("text/csv")
                        .putExtra(Intent.EXTRA_TITLE, "mitetro-journal.csv");
                activity.startActivityForResult(intent, 41);
        }
    }
}
