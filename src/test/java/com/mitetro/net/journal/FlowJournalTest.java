/*
 * Tests FlowJournal against a fresh database each time: record and update read back, totals and
 * per-app statistics, compaction by age, clearing, and calls made before init. Writes are
 * fire-and-forget while reads hand their result to a callback. Every read therefore goes through
 * TestSupport.await, which also acts as a barrier after earlier writes. flow builds the record
 * that the activity tests use as well.
 */
package com.mitetro.net.journal;

import static com.mitetro.net.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.mitetro.net.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import unnamed.FlowRecord;

@RunWith(RobolectricTestRunner.class)
public class FlowJournalTest {
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. As a long it keeps products such as 40 * DAY from
     * overflowing int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Fixed uid 10123, protocol 6, destination, port 443 and network "wifi". The reason follows
     * allowed, the packages are the key and the key plus ".extra", and the two trailing nulls come
     * back as domain and note.
     */
    public static FlowRecord flow(long startedAt, String app, boolean allowed) {
        return new FlowRecord(startedAt, 10123, app, Arrays.asList(app, app + ".extra"), "EXACT", 6,
                "93.184.216.34", 443, "wifi", allowed, allowed ? "DEFAULT_ALLOW" : "APP_BLOCKED", null, null);
    }

    private List<FlowRecord> page() throws InterruptedException {
        // First 50 rows from offset 0; each test here holds fewer rows, so this is every row.
        return await(cb -> FlowJournal.INSTANCE.pageAsync(50, 0, cb));
    }

    @Test
    public void recordAndUpdateReadBackNewestFirst() throws Exception {
        TestSupport.freshJournal(RuntimeEnvironment.getApplication());
        // Both records are written before the update, so the update must rewrite only older's row
        // and leave newer intact.
        long now = System.currentTimeMillis();
        FlowRecord older = flow(now - 1000, "com.example.a", true);
        FlowRecord newer = flow(now, "com.example.b", false);
        FlowJournal.INSTANCE.record(older);
        FlowJournal.INSTANCE.record(newer);
        older.endedAt = now + 5;
        older.dirMask = 2;
        older.bytesUp = 11;
        older.bytesDown = 22;
        older.droppedUp = 3;
        older.droppedDown = 4;
        FlowJournal.INSTANCE.update(older);

        List<FlowRecord> rows = page();
        assertEquals(2, rows.size());
        // Newest first: newer started 1000 ms after older, so it is row 0.
        assertEquals(newer.eventId, rows.get(0).eventId);
        FlowRecord back = rows.get(1);
        assertEquals(older.eventId, back.eventId);
        assertEquals(now - 1000, back.startedAt);
        assertEquals(now + 5, back.endedAt);
        assertEquals(10123, back.uid);
        assertEquals("com.example.a", back.appKey);
        assertEquals(Arrays.asList("com.example.a", "com.example.a.extra"), back.packages);
        assertEquals("EXACT", back.attribution);
        assertEquals(6, back.protocol);
        assertEquals("93.184.216.34", back.dstIp);
        assertEquals(443, back.dstPort);
        assertEquals("wifi", back.network);
        assertTrue(back.allowed);
        assertEquals("DEFAULT_ALLOW", back.reason);
        // Null domain and note round-trip as null, not as empty strings.
        assertNull(back.domain);
        assertNull(back.note);
        assertEquals(2, back.dirMask);
        assertEquals(11, back.bytesUp);
        assertEquals(22, back.bytesDown);
        assertEquals(3, back.droppedUp);
        assertEquals(4, back.droppedDown);
    }

    @Test
    public void totalsAndAppStatsSumTheRows() throws Exception {
        TestSupport.freshJournal(RuntimeEnvironment.getApplication());
        FlowJournal.Totals empty = await(cb -> FlowJournal.INSTANCE.totalsAsync(cb));
        // An empty journal answers all-zero totals and app stats rather than null.
        assertEquals(new FlowJournal.Totals(0, 0, 0, 0), empty);
        assertEquals(new FlowJournal.AppStats(0, 0, 0),
                await(cb -> FlowJournal.INSTANCE.appStatsAsync("com.example.a", cb)));

        long now = System.currentTimeMillis();
        FlowRecord a = flow(now, "com.example.a", true);
        a.bytesUp = 100;
        a.droppedUp = 1;
        a.bytesDown = 200;
        FlowRecord b = flow(now, "com.example.a", false);
        b.droppedDown = 7;
        FlowRecord c = flow(now, "com.example.c", true);
        c.bytesUp = 1000;
        FlowJournal.INSTANCE.record(a);
        FlowJournal.INSTANCE.record(b);
        FlowJournal.INSTANCE.record(c);

        // Totals are (allowed 2, blocked 1, up, down). Dropped bytes count into the byte totals:
        // up 1101 = 100 + 1 + 1000, down 207 = 200 + 7. App a's stats are (101, 207, 1), where 1
        // is its blocked flow b.
        assertEquals(new FlowJournal.Totals(2, 1, 1101, 207), await(cb -> FlowJournal.INSTANCE.totalsAsync(cb)));
        assertEquals(new FlowJournal.AppStats(101, 207, 1),
                await(cb -> FlowJournal.INSTANCE.appStatsAsync("com.example.a", cb)));
        assertEquals(Long.valueOf(3), await(cb -> FlowJournal.INSTANCE.countAsync(cb)));
    }

    @Test
    public void compactKeepsRecentDaysAndClampsToOne() throws Exception {
        TestSupport.freshJournal(RuntimeEnvironment.getApplication());
        long now = System.currentTimeMillis();
        // Ages of 40 days, 2 days and one minute before now.
        FlowJournal.INSTANCE.record(flow(now - 40 * DAY, "old", true));
        FlowJournal.INSTANCE.record(flow(now - 2 * DAY, "days", true));
        FlowJournal.INSTANCE.record(flow(now - 60_000, "recent", true));

        // Keeping 30 days drops only the 40-day row.
        FlowJournal.INSTANCE.compact(30);
        assertEquals(2, page().size());
        // A zero-day compact is clamped to one day, so the 2-day row goes and the one-minute row
        // stays.
        FlowJournal.INSTANCE.compact(0);
        List<FlowRecord> rows = page();
        assertEquals(1, rows.size());
        assertEquals("recent", rows.get(0).appKey);

        FlowJournal.INSTANCE.clear();
        assertTrue(page().isEmpty());
    }

    @Test
    public void callsBeforeInitAnswerEmptyAtOnce() throws Exception {
        // Dropping the database without init leaves the journal as it is before any init.
        TestSupport.resetJournal();
        // record without a database does nothing and does not throw.
        FlowJournal.INSTANCE.record(flow(1, "ignored", true));
        Object[] seen = new Object[3];
        FlowJournal.INSTANCE.recentAsync(10, rows -> { seen[0] = rows; return kotlin.Unit.INSTANCE; });
        FlowJournal.INSTANCE.totalsAsync(t -> { seen[1] = t; return kotlin.Unit.INSTANCE; });
        FlowJournal.INSTANCE.countAsync(n -> { seen[2] = n; return kotlin.Unit.INSTANCE; });
        // The callbacks already ran on the calling thread, so the answers are checked without
        // waiting.
        assertTrue(((List<?>) seen[0]).isEmpty());
        assertEquals(new FlowJournal.Totals(0, 0, 0, 0), seen[1]);
        assertEquals(0L, seen[2]);
    }
}
