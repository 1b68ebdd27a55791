/*
 * Assorted helpers for ranges, byte sizes and single-item lists.
 */
package unnamed;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class HostLabels {
    /** The ints from start up to end, end excluded. */
    public static MatchRange until(int start, int end) {
        // end - 1 turns the excluded bound into the last included value, so until(2, 5) covers 2,
        // 3 and 4.
        return new MatchRange(start, end - 1, 1);
    }

    /** A byte count for people: "512 B", "1.5 KB", "3.2 MB". */
    public static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = -1;
        // The value is divided until it drops below 1024 or TB is reached: 1536 gives "1.5 KB",
        // 1048576 gives "1.0 MB", and anything past 1024 TB stays in TB.
        do {
            value /= 1024;
            unit++;
        } while (value >= 1024 && unit < units.length - 1);
        // Locale.US keeps the decimal point a dot on every device.
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    public static ListBuffer newMutableList() {
        return new ListBuffer();
    }

    public static ListBuffer buildList(ListBuffer list) {
        return list;
    }

    /** The names a flow is decided by when its host is known: the host itself. */
    public static List labelsOf(String host) {
        return listOf(host);
    }

    public static List listOf(Object element) {
        // singletonList is immutable, so callers can't add labels to it.
        return Collections.singletonList(element);
    }
}
