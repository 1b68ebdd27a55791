/*
 * Search, trim and split helpers over String; where a mask is taken, its set bits overwrite the
 * matching arguments before the search runs, so callers may pass placeholder values.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * String helpers. Where a method takes defaults, bit 2 means "from index 0" and bit 4 "case
 * sensitive", in place of the arguments given.
 */
public final class StringUtils {
    public static String trimEnd(String text, char c) {
        // Only trailing copies of c are removed: trimEnd("a//", '/') gives "a", and text made only
        // of c gives an empty string.
        int end = text.length();
        while (end > 0 && text.charAt(end - 1) == c) end--;
        return text.substring(0, end);
    }

    public static int indexOf(String text, String part, int start, boolean ignoreCase, int defaults) {
        // With defaults 6, start becomes 0 and the search is case-sensitive whatever was passed.
        if ((defaults & 2) != 0) start = 0;
        if ((defaults & 4) != 0) ignoreCase = false;
        // Case is ignored by lowercasing both strings in the root locale, so the result does not
        // depend on the device's language.
        return ignoreCase
                ? text.toLowerCase(Locale.ROOT).indexOf(part.toLowerCase(Locale.ROOT), start)
                : text.indexOf(part, start);
    }

    public static int indexOfChar(String text, char c, int start, int defaults) {
        if ((defaults & 2) != 0) start = 0;
        return text.indexOf(c, start);
    }

    /** The text before the first c, or all of it when there is none. */
    public static String substringBefore(String text, char c) {
        int at = text.indexOf(c);
        return at < 0 ? text : text.substring(0, at);
    }

    /** Every piece between delimiters, empty ones included. */
    public static List<String> split(String text, String delimiter) {
        List<String> parts = new ArrayList<>();
        int from = 0;
        // After each match the search resumes just past the delimiter: split("a,,b", ",") gives
        // "a", "" and "b".
        for (int at; (at = text.indexOf(delimiter, from)) >= 0; from = at + delimiter.length()) {
            parts.add(text.substring(from, at));
        }
        // The rest after the last delimiter is always added, so text without a delimiter gives one
        // piece and empty text gives one empty piece.
        parts.add(text.substring(from));
        return parts;
    }

    public static CharSequence trim(String text) {
        return text.trim();
    }
}
