/*
 * Serves the journal screen in two roles chosen by kind: kind 0 hands a loaded page to a UI-thread
 * task, and any other kind filters flow records.
 */
package unnamed;

import com.mitetro.net.ui.JournalActivity;

import java.util.List;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * kind 0: a journal page arrives; it is added on the main thread. kind 1: the filter, true for a
 * flow whose app, domain, destination, reason or network holds the filter text, in any case.
 */
public final class JournalCallback implements Function1, UnaryFunction {
    public final JournalActivity activity;
    public final byte kind;

    public JournalCallback(JournalActivity activity, byte kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public Object invoke(Object value) {
        if (kind == 0) {
            activity.runOnUiThread(new TaskRunnable(activity, (List) value, (byte) 4));
            return Unit.INSTANCE;
        }
        FlowRecord flow = (FlowRecord) value;
        // The filter text is lowercased on each call, so edits to it apply at once; an empty
        // filter matches every flow, since appKey is never null and contains("") is true.
        String filter = activity.filterText.toLowerCase(Locale.ROOT);
        for (String field : new String[]{flow.appKey, flow.domain, flow.dstIp, flow.reason, flow.network}) {
            // The boxed Boolean result lets it equal a FilterSequence's sendWhen when used as its
            // predicate.
            if (field != null && field.toLowerCase(Locale.ROOT).contains(filter)) return true;
        }
        return false;
    }
}
