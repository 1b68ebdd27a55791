/*
 * Passes the journal's filter box to the activity: only afterTextChanged acts, storing the whole
 * current text and refreshing, so every keystroke, paste or deletion filters again from scratch.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

import com.mitetro.net.ui.JournalActivity;

/** The journal's filter: each edit narrows the lines anew. */
public final class TextWatcherAdapter implements TextWatcher {
    public final JournalActivity activity;

    public TextWatcherAdapter(JournalActivity activity) {
        this.activity = activity;
    }

    /**
     * TextWatcher requires this and onTextChanged; both are left empty because only the finished
     * text is used.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        activity.filterText = s.toString();
        activity.refreshLines();
    }
}
