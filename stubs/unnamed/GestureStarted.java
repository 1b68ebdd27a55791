// Stands in for the "gesture started" event that the shrunk back dispatcher sends.
package unnamed;

import androidx.activity.BackEventCompat;

public final class GestureStarted {
    public final BackEventCompat info;

    public GestureStarted(BackEventCompat info) {
        this.info = info;
    }
}
