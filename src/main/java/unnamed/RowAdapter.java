/*
 * Feeds an AdapterView from the app detail screen's rows, turning each position into one TextView
 * whose style and text depend on the row's class. Only connection rows are enabled, so headers,
 * notes and rules cannot be clicked. Text comes from the activity's string resources and
 * formatters, and byte counts from HostLabels.formatBytes.
 */
package unnamed;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mitetro.net.R;
import com.mitetro.net.ui.AppDetailActivity;

import java.util.Date;
import java.util.List;

/** The app screen's list: headers, empty notes, rules and connections, one text line each. */
public final class RowAdapter extends BaseAdapter {
    public final AppDetailActivity activity;
    /**
     * rows is read afresh on every adapter call and starts as Constants.EMPTY, so the list shows
     * nothing until a list is assigned.
     */
    public List rows = Constants.EMPTY;

    public RowAdapter(AppDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not stay with a row when the list changes.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return rows.get(position) instanceof ConnectionRow;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled TextView is reused, and every property is set below so nothing from its
        // previous row shows through.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(activity);
        // 12 density-independent units: at density 2 that gives 24 pixels at the sides and 12
        // above and below.
        int padding = (int) (12 * activity.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding / 2, padding, padding / 2);
        Object row = rows.get(position);
        // NORMAL is set explicitly too, so a view recycled from a header or a note loses its bold
        // or italic.
        view.setTypeface(null, row instanceof HeaderRow ? Typeface.BOLD
                : row instanceof EmptyRow ? Typeface.ITALIC : Typeface.NORMAL);
        view.setText(textOf(row));
        return view;
    }

    public String textOf(Object row) {
        if (row instanceof HeaderRow) return ((HeaderRow) row).title;
        if (row instanceof EmptyRow) return ((EmptyRow) row).text;
        if (row instanceof RuleRow) {
            FirewallRule rule = ((RuleRow) row).rule;
            // The rule line joins value and path, and dir 1 reads as out, 2 as in and any other
            // value as both.
            return activity.getString(R.string.rule_row, activity.ruleTypeLabel(rule), rule.value + rule.path,
                    activity.getString(rule.dir == 1 ? R.string.dir_out : rule.dir == 2 ? R.string.dir_in : R.string.dir_both),
                    activity.describePolicy(rule.action));
        }
        // Anything that is not a header, note or rule is cast to ConnectionRow, so a row of
        // another class throws ClassCastException here.
        FlowRecord flow = ((ConnectionRow) row).flow;
        // A null domain prints as empty, and the verdict is the literal ALLOW or BLOCK rather than
        // a string resource.
        return activity.getString(R.string.connection_row, flow.dstIp + ":" + flow.dstPort,
                flow.domain == null ? "" : flow.domain, activity.timeFormat.format(new Date(flow.startedAt)),
                flow.allowed ? "ALLOW" : "BLOCK", flow.reason,
                HostLabels.formatBytes(flow.bytesUp), HostLabels.formatBytes(flow.bytesDown));
    }
}
