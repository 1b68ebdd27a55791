/*
 * Shows one app's firewall settings and traffic for the key in the "app_key" intent extra: three
 * switches edit the app's two-bit block mask, and a list shows its rules and connections, with
 * click listeners on the buttons and list items. Policy edits run under a lock on
 * PolicyStore.INSTANCE. There the shared mask map or rule list is replaced by a new copy, saved to
 * preferences and announced with notifyListeners. After each edit the switches and rows are
 * rebuilt from the stored state. While started, the activity listens on AppRepository and posts
 * refreshTask to the main thread; onStop removes both.
 */
package com.mitetro.net.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.mitetro.net.R;
import com.mitetro.net.journal.FlowJournal;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import unnamed.NetworkType;
import unnamed.ConnectionRow;
import unnamed.BaseActivity;
import unnamed.EmptyRow;
import unnamed.MapCapacity;
import unnamed.RuleRow;
import unnamed.HeaderRow;
import unnamed.ErrorHandler;
import unnamed.RenderReference;
import unnamed.RulePolicy;
import unnamed.FlowComparator;
import unnamed.AppInfo;
import unnamed.UnreachableEnumException;
import unnamed.PolicyStore;
import unnamed.NetworkPolicies;
import unnamed.AppInfoLoader;
import unnamed.AppRecord;
import unnamed.FirewallRule;
import unnamed.RuleTarget;
import unnamed.InsetsListener;
import unnamed.CollectionUtils;
import unnamed.RowAdapter;
import unnamed.FlowRecord;
import unnamed.AppRepository;
import unnamed.RefreshTask;
import unnamed.ClickListener;
import unnamed.CheckedListener;
import unnamed.ItemClickListener;

public final class AppDetailActivity extends BaseActivity {

    /**
     * Looked up from AppRepository in onCreate; it stays null when the activity finished early for
     * lack of an app key, which onStart checks.
     */
    public AppRecord record;

    public final RowAdapter rowAdapter = new RowAdapter(this);

    public TextView persistentStats;

    public SwitchCompat blockSwitch;
    public SwitchCompat blockOutSwitch;
    public SwitchCompat blockInSwitch;
    /**
     * True only while updateSwitches writes the stored mask into the switches, false at all other
     * times.
     */
    public boolean updatingSwitches;

    /**
     * Maps each NetworkType to its NetworkPolicies field. A constant added to the enum reaches the
     * default and throws.
     */
    public static RulePolicy policyFor(
            NetworkPolicies policies,
            NetworkType type) {
        switch (type) {
            case WIFI:
                return policies.wifi;
            case CELLULAR:
                return policies.cellular;
            case ROAMING:
                return policies.roaming;
            case METERED:
                return policies.metered;
            case LAN:
                return policies.lan;
            case INTERNET:
                return policies.internet;
            case UNKNOWN:
                return policies.unknownNetwork;
            default:
                throw new UnreachableEnumException();
        }
    }

    /**
     * Bound to the main looper, so refreshTask posted here runs on the UI thread.
     */
    public final Handler mainHandler =
            new Handler(Looper.getMainLooper());

    /**
     * Formats times as 24-hour hours, minutes and seconds with US digits, e.g. 14:05:09.
     */
    public final SimpleDateFormat timeFormat =
            new SimpleDateFormat("HH:mm:ss", Locale.US);

    // Registered with AppRepository while the activity is started.
    public final RenderReference renderCallback =
            new RenderReference(0, this, AppDetailActivity.class, "render", "render()V", 0, (byte) 0);

    public final RefreshTask refreshTask =
            new RefreshTask(this, (byte) 1);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the key there is nothing to show, so the activity closes before any view is
        // inflated or any store is read.
        String appKey = getIntent().getStringExtra("app_key");
        if (appKey == null) {
            finish();
            return;
        }
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_app);

        ViewCompat.setOnApplyWindowInsetsListener(
                findViewById(R.id.main),
                new InsetsListener((byte) 0));

        // PolicyStore is initialized before anything below reads its masks or rules.
        PolicyStore.INSTANCE.initialize(this);

        record = AppRepository.getRecord(appKey);

        AppInfo info = new AppInfoLoader(this).load(record);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(info.title);
        toolbar.setSubtitle(info.subtitle);
        toolbar.setNavigationOnClickListener(new ClickListener(this, (byte) 0));

        ((ImageView) findViewById(R.id.app_icon)).setImageDrawable(info.icon);

        persistentStats = findViewById(R.id.persistent_stats);

        TextView uidView = findViewById(R.id.uid);
        // A negative uid hides the line, but the text is set either way.
        uidView.setVisibility(record.uid >= 0 ? View.VISIBLE : View.GONE);
        uidView.setText(getString(R.string.uid_line, record.uid));

        blockSwitch = findViewById(R.id.block_app);
        blockOutSwitch = findViewById(R.id.block_out);
        blockInSwitch = findViewById(R.id.block_in);
        // This runs before the change listeners are attached below, so setting the initial states
        // reaches no listener.
        updateSwitches();

        FlowJournal.INSTANCE.appStatsAsync(record.key, new ErrorHandler(this, (byte) 2));

        blockSwitch.setOnCheckedChangeListener(new CheckedListener(this, (byte) 0));

        blockOutSwitch.setOnCheckedChangeListener(new CheckedListener(this, (byte) 1));

        blockInSwitch.setOnCheckedChangeListener(new CheckedListener(this, (byte) 2));

        findViewById(R.id.network_policy).setOnClickListener(new ClickListener(this, (byte) 1));

        findViewById(R.id.temporary_access).setOnClickListener(new ClickListener(this, (byte) 2));

        findViewById(R.id.add_rule).setOnClickListener(new ClickListener(this, (byte) 3));

        ListView rowsList = findViewById(R.id.rows);
        rowsList.setAdapter(rowAdapter);
        rowsList.setOnItemClickListener(new ItemClickListener(this, (byte) 0));
    }

    @Override
    public final void onStart() {
        super.onStart();
        // record is null only when onCreate returned early, and then nothing is registered or
        // posted.
        if (record == null) {
            return;
        }
        AppRepository.listeners.add(renderCallback);
        mainHandler.post(refreshTask);
    }

    @Override
    public final void onStop() {
        // Undoes onStart: the pending refresh is dropped and renderCallback is taken off
        // AppRepository's listener list.
        mainHandler.removeCallbacks(refreshTask);
        AppRepository.listeners.remove(renderCallback);
        super.onStop();
    }

    public final void updateSwitches() {
        int mask = PolicyStore.getAppMask(record.key);
        updatingSwitches = true;
        // Bit 1 blocks outgoing, bit 2 incoming traffic.
        blockSwitch.setChecked(mask == 3);
        blockOutSwitch.setChecked((mask & 1) != 0);
        blockInSwitch.setChecked((mask & 2) != 0);
        updatingSwitches = false;
    }

    public final void applyMask(int mask) {
        String appKey = record.key;
        // Reading appMasks, swapping in the new map and saving all happen under this one lock, so
        // two edits made through it don't overwrite each other's copy.
        synchronized (PolicyStore.INSTANCE) {
            int direction = mask & 3;
            Map<String, Integer> masks;
            // Only the two low bits count: mask 6 keeps direction 2, while mask 0 or 4 gives 0 and
            // drops appKey from the map.
            if (direction == 0) {
                masks = MapCapacity.without(PolicyStore.appMasks, appKey);
            } else if (PolicyStore.appMasks.isEmpty()) {
                // With no entries yet a one-entry map is used; otherwise a new LinkedHashMap copy
                // is built, so the stored map is always replaced, never changed in place.
                masks = Collections.singletonMap(appKey, direction);
            } else {
                masks = new LinkedHashMap<>(PolicyStore.appMasks);
                masks.put(appKey, direction);
            }
            PolicyStore.appMasks = masks;
            SharedPreferences.Editor editor = PolicyStore.prefs.edit();
            // Each entry is saved as "key|direction", e.g. key "app" with direction 3 becomes
            // "app|3"; the set replaces "app_masks", and "blocked_apps" is removed in the same
            // edit.
            List<String> entries = new ArrayList<>(PolicyStore.appMasks.size());
            for (Map.Entry<String, Integer> entry : PolicyStore.appMasks.entrySet()) {
                entries.add(entry.getKey() + "|" + entry.getValue());
            }
            editor.putStringSet("app_masks", CollectionUtils.toSet(entries)).remove("blocked_apps").apply();
            PolicyStore.notifyListeners();
        }
        // Runs outside the lock and shows the saved mask, not the requested one: a request of 4
        // leaves all switches off.
        updateSwitches();
    }

    /**
     * Example: with a stored mask of 3, clearing bit 1 gives 3 & ~1 = 2, so only incoming traffic
     * stays blocked.
     */
    public final void setMaskBit(int bit, boolean enabled) {
        int mask = PolicyStore.getAppMask(record.key);
        if (enabled) {
            mask |= bit;
        } else {
            mask &= ~bit;
        }
        applyMask(mask);
    }

    public final void addBlockRule(RuleTarget type, String value, String detail, int direction) {
        String appKey = record.key;
        RulePolicy action = RulePolicy.BLOCK;
        boolean added = false;
        // The duplicate check and the append happen under one lock on PolicyStore.INSTANCE.
        synchronized (PolicyStore.INSTANCE) {
            // At most 5000 rules are kept; a duplicate is not added again.
            if (PolicyStore.rules.size() < 5000) {
                boolean exists = false;
                for (FirewallRule rule : PolicyStore.rules) {
                    if (Objects.equals(rule.key, appKey) && rule.type == type
                            && Objects.equals(rule.value, value) && Objects.equals(rule.path, detail)
                            && rule.dir == direction && rule.action == action) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    FirewallRule rule = new FirewallRule(UUID.randomUUID().toString(), appKey, type, value, detail,
                            direction & 3, 0, 0L, action);
                    // A new list is built and assigned instead of appending to the current one, so
                    // a holder of the old list keeps an unchanged snapshot.
                    ArrayList<FirewallRule> updated = new ArrayList<>(PolicyStore.rules.size() + 1);
                    updated.addAll(PolicyStore.rules);
                    updated.add(rule);
                    PolicyStore.rules = updated;
                    PolicyStore.saveRules();
                    PolicyStore.notifyListeners();
                    added = true;
                }
            }
        }
        // added stays false both for a duplicate and when 5000 rules already exist, so the same
        // toast appears in both cases; the rows are rebuilt either way.
        if (!added) {
            Toast.makeText(this, R.string.rule_exists, Toast.LENGTH_LONG).show();
        }
        rebuildRows();
    }

    /**
     * Maps a policy to its display string; an enum constant without a case throws
     * UnreachableEnumException.
     */
    public final String describePolicy(RulePolicy policy) {
        int resId;
        switch (policy) {
            case ALLOW:
                resId = R.string.policy_allow;
                break;
            case BLOCK:
                resId = R.string.policy_block;
                break;
            case INHERIT:
                resId = R.string.policy_inherit;
                break;
            case ASK:
                resId = R.string.policy_ask;
                break;
            default:
                throw new UnreachableEnumException();
        }
        return getString(resId);
    }

    /**
     * Same per-constant mapping as policyFor, but to a display label.
     */
    public final String networkTypeLabel(NetworkType type) {
        int resId;
        switch (type) {
            case WIFI:
                resId = R.string.policy_wifi;
                break;
            case CELLULAR:
                resId = R.string.policy_cellular;
                break;
            case ROAMING:
                resId = R.string.policy_roaming;
                break;
            case METERED:
                resId = R.string.policy_metered;
                break;
            case LAN:
                resId = R.string.policy_lan;
                break;
            case INTERNET:
                resId = R.string.policy_internet;
                break;
            case UNKNOWN:
                resId = R.string.policy_unknown_network;
                break;
            default:
                throw new UnreachableEnumException();
        }
        return getString(resId);
    }

    /**
     * Only IP, DOMAIN and URL have labels; any other target type throws.
     */
    public final String ruleTypeLabel(FirewallRule rule) {
        int resId;
        switch (rule.type) {
            case IP:
                resId = R.string.rule_type_ip;
                break;
            case DOMAIN:
                resId = R.string.rule_type_domain;
                break;
            case URL:
                resId = R.string.rule_type_url;
                break;
            default:
                throw new UnreachableEnumException();
        }
        return getString(resId);
    }

    /**
     * Rebuilds the whole row list from the stored rules and the record's connections, refreshing
     * the switches first.
     */
    public final void rebuildRows() {
        updateSwitches();
        List rows = new ArrayList<>();

        List<FirewallRule> rules = PolicyStore.activeRulesFor(record.key);
        // The header carries the count of active rules; with none, it is followed by a single
        // EmptyRow.
        rows.add(new HeaderRow(getString(R.string.rules_section, rules.size())));
        if (rules.isEmpty()) {
            rows.add(new EmptyRow(getString(R.string.no_rules)));
        } else {
            for (FirewallRule r : rules) {
                rows.add(new RuleRow(r));
            }
        }

        // Copy the connections under their lock, then split them into
        // active ones and finished ones, the latter sorted.
        List<FlowRecord> conns;
        synchronized (record.connections) {
            conns = CollectionUtils.toList(
                    record.connections);
        }

        // Both passes keep the copy's order, and only the finished flows are then sorted, with
        // FlowComparator variant 0.
        List<FlowRecord> active = new ArrayList<>();
        for (FlowRecord flow : conns) {
            if (flow.isActive()) {
                active.add(flow);
            }
        }
        List<FlowRecord> finished = new ArrayList<>();
        for (FlowRecord flow : conns) {
            if (!flow.isActive()) {
                finished.add(flow);
            }
        }
        List<FlowRecord> recent = CollectionUtils.sortedWith(finished, new FlowComparator((byte) 0));

        // The header counts only active flows, but the empty row depends on all of them. With 2
        // active and 3 finished: header 2, two rows, the recent header, three rows. With 0 active
        // and 3 finished: header 0 and no empty row.
        rows.add(new HeaderRow(getString(R.string.conns_section, active.size())));
        if (conns.isEmpty()) {
            rows.add(new EmptyRow(getString(R.string.no_conns)));
        }
        for (FlowRecord flow : active) {
            rows.add(new ConnectionRow(flow));
        }
        if (!recent.isEmpty()) {
            rows.add(new HeaderRow(getString(R.string.recent_section)));
            for (FlowRecord flow : recent) {
                rows.add(new ConnectionRow(flow));
            }
        }
        // The adapter's list is replaced as a whole before it is notified.
        rowAdapter.rows = rows;
        rowAdapter.notifyDataSetChanged();
    }
}
