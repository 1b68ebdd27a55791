// Stands in for appcompat's AppCompatEditText as a receiver of content, which the shrunk input connection feeds.
package unnamed;

import android.content.ClipData;
import android.content.Context;
import android.widget.EditText;

public class ReceivingEditText extends EditText {
    public ReceivingEditText(Context context) {
        super(context);
    }

    /** Inserts the clip's items as text at the cursor; takes all of it. */
    public ContentPayload onReceiveContent(ContentPayload payload) {
        ClipData clip = payload.compat.getClip2();
        // Inserts without replacing a selection or separating items, unlike AppCompatEditText's
        // default.
        for (int i = 0; i < clip.getItemCount(); i++) {
            getText().insert(Math.max(getSelectionStart(), 0), clip.getItemAt(i).coerceToText(getContext()));
        }
        return null;
    }
}
