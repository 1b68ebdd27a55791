// Stands in for appcompat's internal edit text helper, which CompatWrapper wraps.
package unnamed;

import android.widget.EditText;

public final class ViewDelegate {
    public final EditText view;
    public final byte kind;

    public ViewDelegate(EditText view, byte kind) {
        this.view = view;
        this.kind = kind;
    }
}
