/*
 * Applies system-bar insets as padding and holds a process-wide flag about fragment state.
 */
package unnamed;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/** kind 0: pads a screen's root by the system bars, so edge-to-edge content stays clear of them. */
public final class InsetsListener implements OnApplyWindowInsetsListener {
    /** Cleared when a fragment host's state is restored and may change again. */
    public static volatile boolean stateSaved;

    public final byte kind;

    public InsetsListener(byte kind) {
        this.kind = kind;
    }

    public static void markStateNotSaved() {
        stateSaved = false;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        // setPadding replaces the layout's padding rather than adding to it, so repeated inset
        // passes don't stack; the insets are returned unchanged.
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
    }
}
