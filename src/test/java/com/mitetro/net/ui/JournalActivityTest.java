/*
 * Drives JournalActivity over 250 journal rows through paging, a text filter, sorting, CSV export
 * and clearing. The buttons are found by position in the layout row that holds the sort Spinner,
 * so their order there is something this test depends on. settle uses the same countAsync barrier
 * as the other tests before reading displayLines.
 */
package com.mitetro.net.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.mitetro.net.TestSupport;
import com.mitetro.net.journal.FlowJournal;
import com.mitetro.net.journal.FlowJournalTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import unnamed.FlowRecord;

@RunWith(RobolectricTestRunner.class)
public class JournalActivityTest {
    JournalActivity activity;

    @Before
    public void open() throws Exception {
        TestSupport.freshJournal(RuntimeEnvironment.getApplication());
        // Start times are 1,000,000 + i ms, so app-249 is newest. Even i are allowed, and every
        // reason holds commas to exercise CSV writing.
        for (int i = 0; i < 250; i++) {
            FlowRecord flow = FlowJournalTest.flow(1_000_000L + i, "app-" + i, i % 2 == 0);
            flow.reason = "reason,with,commas";
            FlowJournal.INSTANCE.record(flow);
        }
        activity = Robolectric.buildActivity(JournalActivity.class).setup().get();
        settle();
    }

    static void settle() throws InterruptedException {
        TestSupport.await(cb -> FlowJournal.INSTANCE.countAsync(cb));
        shadowOf(Looper.getMainLooper()).idle();
    }

    Button button(int index) {
        // The buttons share a parent with the Spinner, and index counts from that row's first
        // child.
        LinearLayout row = (LinearLayout) TestSupport.find(activity.getWindow().getDecorView(), Spinner.class).getParent();
        return (Button) row.getChildAt(index);
    }

    @Test
    public void pagesFiltersSortsExportsAndClears() throws Exception {
        // The first page holds 200 of the 250 rows, newest first.
        assertEquals(200, activity.displayLines.size());
        assertTrue(activity.displayLines.get(0).startsWith("app-249  "));
        // Button 1 loads the remaining rows, and settle waits for that journal read.
        button(1).performClick();
        settle();
        assertEquals(250, activity.displayLines.size());

        // "app-24" matches app-24 and app-240 to app-249: 11 lines.
        TestSupport.find(activity.getWindow().getDecorView(), EditText.class).setText("app-24");
        assertEquals(11, activity.displayLines.size());
        // Spinner item 1 orders the lines by ascending app key, so app-24 is first and app-249
        // last.
        TestSupport.find(activity.getWindow().getDecorView(), Spinner.class).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.displayLines.get(0).startsWith("app-24  "));
        assertTrue(activity.displayLines.get(10).startsWith("app-249  "));

        // Button 2 asks for a text/csv document. Returning uri sends the export into the
        // registered stream.
        button(2).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("text/csv", request.getType());
        ByteArrayOutputStream csv = new ByteArrayOutputStream();
        Uri uri = Uri.parse("content://test/journal.csv");
        shadowOf(activity.getContentResolver()).registerOutputStream(uri, csv);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        String[] lines = csv.toString(StandardCharsets.UTF_8.name()).split("\n");
        // 251 lines: the header plus all 250 rows, not only the 11 shown by the filter.
        assertEquals(251, lines.length);
        assertEquals("time,app,domain,destination,port,network,allowed,reason,bytes_up,bytes_down", lines[0]);
        // app-249 is newest and has an odd i, so allowed is false. The empty domain leaves an
        // empty field, and commas in the reason become spaces so the columns stay aligned.
        assertEquals("1000249,app-249,,93.184.216.34,443,wifi,false,reason with commas,0,0", lines[1]);

        // Button 3 empties both the journal and the displayed list.
        button(3).performClick();
        settle();
        assertTrue(activity.displayLines.isEmpty());
        assertEquals(Long.valueOf(0), TestSupport.await(cb -> FlowJournal.INSTANCE.countAsync(cb)));
    }
}
