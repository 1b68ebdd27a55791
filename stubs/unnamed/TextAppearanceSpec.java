// Stands in for appcompat's internal TextAppearance font state, which the shrunk FontCallbackAdapter fills.
package unnamed;

import android.graphics.Typeface;

public final class TextAppearanceSpec {
    public int textStyle;
    public Typeface font;
    public boolean fontResolved;
}
