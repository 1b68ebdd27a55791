/*
 * Parses DNS messages: parseName walks one encoded name through labels and compression pointers,
 * and parseResponse uses it to step over the question section and each answer record, collecting A
 * and AAAA data. Both return null instead of throwing when a length or pointer leaves the message.
 */
package unnamed;

import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * DNS message reading for the engine. Instances are the callbacks of the emoji and font loaders;
 * like the library's callbacks they ignore both outcomes unless a subclass answers them.
 */
public class DnsCodec {
    /**
     * Reads the name at pos of the message buf[off, off + len), following compression pointers.
     * Gives the lowercase name and the position after it in the message, or null when malformed.
     */
    public static Pair parseName(byte[] buf, int off, int len, int pos) {
        int end = off + len;
        StringBuilder name = new StringBuilder();
        // after is the position just past the name where it first ends or first jumps; once set it
        // stays fixed, since the bytes reached through a pointer lie elsewhere.
        int after = -1;
        // Each pointer must go backwards, so a loop of pointers cannot run forever.
        int limit = pos;
        while (true) {
            if (pos >= end) return null;
            int labelLength = buf[pos] & 0xff;
            if (labelLength == 0) {
                if (after < 0) after = pos + 1;
                break;
            }
            if ((labelLength & 0xc0) == 0xc0) {
                if (pos + 1 >= end) return null;
                // The low 14 bits of the two pointer bytes give an offset from the message start,
                // so C0 0C points to off + 12, the first question name; limit then drops to that
                // target.
                int target = off + ((labelLength & 0x3f) << 8 | buf[pos + 1] & 0xff);
                if (target >= limit) return null;
                if (after < 0) after = pos + 2;
                pos = limit = target;
                continue;
            }
            // Label lengths with top bits 01 or 10 are 64 or more, so they fail here as malformed.
            if (labelLength > 63 || pos + 1 + labelLength > end) return null;
            if (name.length() > 0) name.append('.');
            // Each byte becomes one char from 0 to 255, so non-ASCII bytes are kept as Latin-1
            // characters before lowercasing.
            for (int i = pos + 1; i <= pos + labelLength; i++) name.append((char) (buf[i] & 0xff));
            pos += 1 + labelLength;
        }
        return new Pair(name.toString().toLowerCase(Locale.ROOT), after);
    }

    /**
     * Reads a response: its first question's name with the A and AAAA addresses of the answers and
     * their lowest TTL. Gives null for a query, a malformed message or one without addresses.
     */
    public static DnsParseResult parseResponse(byte[] buf, int off, int len) {
        // A message shorter than the 12-byte header, or with the QR bit of byte 2 clear (a query),
        // is rejected.
        if (len < 12 || (buf[off + 2] & 0x80) == 0) return null;
        int questions = NullChecks.readUnsignedShort(off + 4, buf);
        int answers = NullChecks.readUnsignedShort(off + 6, buf);
        if (questions < 1) return null;
        int end = off + len;
        Pair question = parseName(buf, off, len, off + 12);
        if (question == null) return null;
        // Each question is its name followed by 2 bytes of type and 2 of class, hence the 4.
        int pos = (Integer) question.second + 4;
        for (int q = 1; q < questions; q++) {
            Pair skipped = parseName(buf, off, len, pos);
            if (skipped == null) return null;
            pos = (Integer) skipped.second + 4;
        }
        List<byte[]> addresses = new ArrayList<>();
        int ttl = Integer.MAX_VALUE;
        for (int a = 0; a < answers; a++) {
            Pair owner = parseName(buf, off, len, pos);
            if (owner == null) return null;
            pos = (Integer) owner.second;
            // Type, class, TTL and data length take 10 bytes after the owner name; the class at
            // pos + 2 is not read.
            if (pos + 10 > end) return null;
            int type = NullChecks.readUnsignedShort(pos, buf);
            int recordTtl = NullChecks.readInt(pos + 4, buf);
            int dataLength = NullChecks.readUnsignedShort(pos + 8, buf);
            pos += 10;
            if (pos + dataLength > end) return null;
            // Type 1 is A and 28 is AAAA, and only their exact data lengths count; other records,
            // CNAME among them, are stepped over by their data length alone.
            if ((type == 1 && dataLength == 4) || (type == 28 && dataLength == 16)) {
                addresses.add(Arrays.copyOfRange(buf, pos, pos + dataLength));
                // A negative TTL counts as 0, and the smallest TTL among the kept answers wins:
                // answers with 300 and 60 give 60.
                ttl = Math.min(ttl, Math.max(recordTtl, 0));
            }
            pos += dataLength;
        }
        // Integer.MAX_VALUE never reaches a caller, since an empty address list returns null.
        return addresses.isEmpty() ? null : new DnsParseResult((String) question.first, addresses, ttl);
    }

    public void onFontRetrieved(Typeface typeface) {
    }

    public void onFontRequestFailed(int reason) {
    }
}
