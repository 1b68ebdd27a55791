/*
 * One Runnable carries two objects and a kind byte, and run() casts them according to kind. The
 * kinds cover stepping Room's serial executor, updating app-stats and journal views, showing a
 * totals dialog, starting a stats query, submitting a result delivery, and forwarding a loaded
 * typeface. Kind 0, kind 7 and any unknown kind run the wrapped runnable and then call
 * scheduleNext in a finally block, so the queue advances even when the task throws.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;

import androidx.appcompat.app.AlertDialog;
import androidx.room.TransactionExecutor;

import com.mitetro.net.MainActivity;
import com.mitetro.net.R;
import com.mitetro.net.journal.FlowJournal;
import com.mitetro.net.ui.AppDetailActivity;
import com.mitetro.net.ui.JournalActivity;

import java.util.List;

public final class TaskRunnable implements Runnable {
    public final byte kind;
    public final Object first;
    public final Object second;

    public TaskRunnable(Object first, Object second, byte kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        byte kind = this.kind;
        Object first = this.first;
        Object second = this.second;
        switch (kind) {
            case 0:
                TransactionExecutor queue = (TransactionExecutor) first;
                Runnable runnable = (Runnable) second;
                try {
                    runnable.run();
                    return;
                } finally {
                    queue.scheduleNext();
                }
            case 1:
                AppDetailActivity appDetailActivity = (AppDetailActivity) first;
                FlowJournal.AppStats value = (FlowJournal.AppStats) second;
                // Skips the update once the activity is finishing or its stats view is null; the
                // text takes formatted upload bytes, formatted download bytes and the blocked
                // count.
                if (appDetailActivity.isFinishing() || appDetailActivity.persistentStats == null) {
                    return;
                }
                appDetailActivity.persistentStats.setText(appDetailActivity.getString(R.string.persistent_stats, HostLabels.formatBytes(value.getUploaded()), HostLabels.formatBytes(value.getDownloaded()), Long.valueOf(value.getBlocked())));
                return;
            case 2:
                BaseActivity baseActivity = (BaseActivity) first;
                ResultCallback resultCallback = (ResultCallback) second;
                // Hands the callback and activity to the activity's task runner as a
                // ResultDelivery instead of running it on this thread.
                baseActivity.taskRunner.submit(new ResultDelivery(resultCallback, baseActivity));
                return;
            case 3:
                FlowJournal.queryAppStats((AppStatsListener) first, (String) second);
                return;
            case 4:
                JournalActivity journalActivity = (JournalActivity) first;
                List list = (List) second;
                // Appends the page and advances pageIndex by its size before redrawing, e.g. 50
                // rows move pageIndex from 100 to 150.
                journalActivity.flows = CollectionUtils.concat(journalActivity.flows, list);
                journalActivity.pageIndex += list.size();
                journalActivity.refreshLines();
                return;
            case 5:
                Context context = (MainActivity) first;
                Object[] formatArgs = new Object[4];
                FlowJournal.Totals totals = (FlowJournal.Totals) second;
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setTitle(R.string.global_stats_title);
                // The argument order must match the string resource: allowed and blocked counts
                // first, then formatted upload and download bytes.
                formatArgs[0] = totals.getAllowed();
                formatArgs[1] = totals.getBlocked();
                formatArgs[2] = HostLabels.formatBytes(totals.getUploaded());
                formatArgs[3] = HostLabels.formatBytes(totals.getDownloaded());
                dialog.setMessage(context.getString(R.string.global_stats_value, formatArgs));
                dialog.setPositiveButton(android.R.string.ok, null);
                dialog.show();
                return;
            case 6:
                ((DnsCodec) first).onFontRetrieved((Typeface) second);
                return;
            default:
                // Room's serial executor: run, then start the next task.
                try {
                    ((Runnable) second).run();
                } finally {
                    ((TransactionExecutor) first).scheduleNext();
                }
                return;
        }
    }

    /**
     * The argument order is reversed from the field order: the runnable becomes second and the
     * executor first, matching the casts in the default branch.
     */
    public TaskRunnable(Runnable runnable, TransactionExecutor transactionExecutor) {
        this.kind = (byte) 7;
        this.second = runnable;
        this.first = transactionExecutor;
    }
}
