package unnamed;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.mitetro.net.R;
import com.mitetro.net.ui.AppDetailActivity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app screen's buttons. kind 0: back. kind 1: the network policy dialog. kind 2: the
 * temporary access dialog. kind 3: the add rule dialog.
 */
public final class ClickListener implements View.OnClickListener {
    /** How long temporary access lasts. */
    public static final long TEMPORARY_MILLIS = 60 * 60 * 1000L;

    public final AppDetailActivity activity;
    public final byte kind;

    public ClickListener(AppDetailActivity activity, byte kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0:
                activity.finish();
                return;
            case 1:
                showNetworkPolicies();
                return;
            case 2:
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.temporary_access)
                        .setItems(new String[]{activity.getString(R.string.allow_for_hour), activity.getString(R.string.block_for_hour)},
                                (dialog, which) -> grantTemporary(which == 0 ? RulePolicy.ALLOW : RulePolicy.BLOCK))
                        .show();
                return;
            default:
                showAddRule();
        }
    }

    /** Each network type with the app's policy for it; choosing one asks for the new policy. */
    public void showNetworkPolicies() {
        NetworkPolicies current = PolicyStore.getNetworkPolicy(activity.record.key);
        NetworkType[] types = NetworkType.values();
        String[] items = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            items[i] = activity.networkTypeLabel(types[i]) + ": "
                    + activity.describePolicy(AppDetailActivity.policyFor(current, types[i]));
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.network_policy)
                .setItems(items, (dialog, which) -> {
                    RulePolicy[] policies = RulePolicy.values();
                    String[] labels = new String[policies.length];
                    for (int i = 0; i < policies.length; i++) labels[i] = activity.describePolicy(policies[i]);
                    new AlertDialog.Builder(activity)
                            .setTitle(items[which])
                            .setItems(labels, (d, chosen) -> setNetworkPolicy(types[which], policies[chosen]))
                            .show();
                })
                .show();
    }

    public void setNetworkPolicy(NetworkType type, RulePolicy policy) {
        String key = activity.record.key;
        synchronized (PolicyStore.INSTANCE) {
            NetworkPolicies current = PolicyStore.getNetworkPolicy(key);
            // In NetworkType's order.
            RulePolicy[] byType = {current.wifi, current.cellular, current.roaming, current.metered, current.lan,
                    current.internet, current.unknownNetwork};
            byType[type.ordinal()] = policy;
            Map policies = new LinkedHashMap(PolicyStore.networkPolicies);
            policies.put(key, new NetworkPolicies(byType[0], byType[1], byType[2], byType[3], byType[4], byType[5], byType[6]));
            PolicyStore.networkPolicies = policies;
            PolicyStore.saveNetworkPolicies();
            PolicyStore.notifyListeners();
        }
    }

    /** Allows or blocks the whole app for TEMPORARY_MILLIS from now. */
    public void grantTemporary(RulePolicy action) {
        synchronized (PolicyStore.INSTANCE) {
            Map rules = new LinkedHashMap(PolicyStore.temporaryRules);
            rules.put(activity.record.key, new TemporaryRule(action, System.currentTimeMillis() + TEMPORARY_MILLIS));
            PolicyStore.temporaryRules = rules;
            PolicyStore.prefs.edit().putString("temporary", PolicyStore.temporaryRulesToJson().toString()).apply();
            PolicyStore.notifyListeners();
        }
    }

    /** Type, value, URL path and directions of a new block rule. */
    public void showAddRule() {
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        Spinner type = new Spinner(activity);
        type.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, new String[]{
                activity.getString(R.string.rule_type_ip), activity.getString(R.string.rule_type_domain),
                activity.getString(R.string.rule_type_url)}));
        EditText value = new EditText(activity);
        value.setHint(R.string.rule_value);
        EditText path = new EditText(activity);
        path.setHint(R.string.rule_path);
        CheckBox out = new CheckBox(activity);
        out.setText(R.string.dir_out);
        out.setChecked(true);
        CheckBox in = new CheckBox(activity);
        in.setText(R.string.dir_in);
        in.setChecked(true);
        form.addView(type);
        form.addView(value);
        form.addView(path);
        form.addView(out);
        form.addView(in);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.add_rule)
                .setView(form)
                .setPositiveButton(R.string.add, (dialog, which) -> {
                    RuleTarget target = RuleTarget.values()[type.getSelectedItemPosition()];
                    String text = value.getText().toString().trim();
                    int direction = (out.isChecked() ? 1 : 0) | (in.isChecked() ? 2 : 0);
                    if (text.isEmpty() || direction == 0) return;
                    activity.addBlockRule(target, text, target == RuleTarget.URL ? path.getText().toString().trim() : "", direction);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
