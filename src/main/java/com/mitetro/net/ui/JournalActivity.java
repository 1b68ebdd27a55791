/*
 * Lists journaled network flows in a layout built in code: a filter box, a sort spinner, three
 * buttons and a list. onCreate resets the page state and calls FlowJournal.pageAsync with pageSize
 * and 0, passing a JournalCallback on this activity. refreshLines turns the current flows into
 * text lines through a filter predicate and a chosen order, then notifies the adapter that shares
 * displayLines. onActivityResult writes the flows as CSV to a picked document.
 */
package com.mitetro.net.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.mitetro.net.R;
import com.mitetro.net.journal.FlowJournal;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import unnamed.BaseActivity;
import unnamed.FlowComparator;
import unnamed.FilteredIterator;
import unnamed.FilterSequence;
import unnamed.CollectionUtils;
import unnamed.ValueArrays;
import unnamed.ButtonListener;
import unnamed.FlowRecord;
import unnamed.JournalCallback;
import unnamed.Constants;
import unnamed.CommaToSpaceFunction;
import unnamed.TextWatcherAdapter;
import unnamed.ListSorting;
import unnamed.SpinnerListener;
import unnamed.ListSequence;

public final class JournalActivity extends BaseActivity {

    /**
     * Passed to FlowJournal.pageAsync; pageIndex starts at 0 and onCreate resets it.
     */
    public final short pageSize = 200;
    public int pageIndex = 0;
    /**
     * Flows as loaded. refreshLines shows a filtered, sorted view of them, while the CSV export
     * writes all of them, unfiltered, in this list's order.
     */
    public List<FlowRecord> flows = Constants.EMPTY;
    /**
     * The adapter is built on this list, so refreshLines clears and refills it in place rather
     * than replacing it.
     */
    public final ArrayList<String> displayLines = new ArrayList<>();
    public ArrayAdapter<String> adapter;
    public String filterText = "";
    public boolean newestFirst = true;

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.journal_title));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // setPadding takes raw pixels, so this is 16 px on every side at any screen density.
        root.setPadding(16, 16, 16, 16);

        final EditText filter = new EditText(this);
        filter.setHint(getString(R.string.journal_filter));
        filter.setSingleLine(true);

        final ListView listView = new ListView(this);
        adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, displayLines);
        listView.setAdapter(adapter);

        root.addView(filter, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        Spinner sort = new Spinner(this);
        sort.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                ValueArrays.asList(new String[]{getString(R.string.journal_newest), getString(R.string.journal_oldest)})));
        sort.setSelection(0);
        sort.setOnItemSelectedListener(new SpinnerListener(this, (byte) 0));
        Button next = new Button(this);
        next.setText(getString(R.string.journal_more));
        next.setOnClickListener(new ButtonListener(this, (byte) 0));
        Button clear = new Button(this);
        clear.setText(getString(R.string.journal_clear));
        clear.setOnClickListener(new ButtonListener(this, (byte) 1));
        Button export = new Button(this);
        export.setText(getString(R.string.journal_export));
        export.setOnClickListener(new ButtonListener(this, (byte) 2));
        // Zero width with weight 1 gives the spinner whatever row width the three buttons leave;
        // the list below does the same with its height.
        row.addView(sort, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(next);
        row.addView(export);
        row.addView(clear);
        root.addView(row);
        root.addView(listView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        filter.addTextChangedListener(new TextWatcherAdapter(this));

        // Starts from an empty list and page 0 before the first page is requested.
        pageIndex = 0;
        flows = Constants.EMPTY;
        FlowJournal.INSTANCE.pageAsync(pageSize, 0, new JournalCallback(this, (byte) 0));
    }

    public final void refreshLines() {
        displayLines.clear();

        // Keep the flows the filter accepts, sorted in the chosen order.
        FilterSequence filtered = new FilterSequence(
                new ListSequence(flows, (byte) 0), true, new JournalCallback(this, (byte) 1));

        // Variant 3 when newestFirst, otherwise 2; newestFirst starts true, matching the spinner's
        // initial selection 0.
        FlowComparator order = newestFirst
                ? new FlowComparator((byte) 3)
                : new FlowComparator((byte) 2);
        ArrayList<FlowRecord> sorted = new ArrayList<>();
        // The accepted flows are first copied into a list, which is then sorted in place.
        FilteredIterator iterator = new FilteredIterator(filtered);
        while (iterator.hasNext()) {
            sorted.add((FlowRecord) iterator.next());
        }
        ListSorting.sortWith(sorted, order);

        for (FlowRecord flow : sorted) {
            displayLines.add(flow.appKey + "  " + flow.dstIp + ":" + flow.dstPort
                    + " — " + flow.reason + " · " + flow.network
                    + " · " + (flow.allowed ? "ALLOW" : "BLOCK"));
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 41 with RESULT_OK and a non-null Intent is handled; any other result
        // is ignored without notice.
        if (requestCode != 41 || resultCode != RESULT_OK || data == null) {
            return;
        }
        Uri uri = data.getData();
        if (uri == null) {
            return;
        }
        try {
            OutputStream out = getContentResolver().openOutputStream(uri);
            // openOutputStream may return null, and then nothing is written.
            if (out == null) {
                return;
            }
            // Closing the writer also closes out, even when a write fails.
            try (BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(out, StandardCharsets.UTF_8))) {
                // Ten column names, matching the ten values joined for each row in the same order.
                writer.append("time,app,domain,destination,port,network,allowed,reason,bytes_up,bytes_down").append('\n');
                for (FlowRecord flow : flows) {
                    // Each row joins its ten values with "," through CommaToSpaceFunction,
                    // followed by a newline.
                    writer.append(CollectionUtils.joinToString(ValueArrays.asList(
                            flow.startedAt,
                            flow.appKey,
                            flow.domain != null ? flow.domain : "",
                            flow.dstIp,
                            flow.dstPort,
                            flow.network,
                            flow.allowed,
                            flow.reason,
                            flow.bytesUp,
                            flow.bytesDown), ",", null, null,
                            CommaToSpaceFunction.INSTANCE, 30))
                          .append('\n');
                }
            }
        } catch (IOException e) {
            // The throw keyword spares a return here; the helper itself never returns and sends
            // the original IOException up unchecked.
            throw rethrowUnchecked(e);
        }
    }

    // Lets a checked exception leave a method that cannot declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call and the cast is erased, so the checked
        // exception passes through unwrapped.
        throw (T) thrown;
    }
}
