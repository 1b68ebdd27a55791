package com.mitetro.net;

import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.mitetro.net.diagnostics.DiagnosticsExporter;
import com.mitetro.net.journal.FlowJournal;
import com.mitetro.net.ui.AppDetailActivity;
import com.mitetro.net.ui.JournalActivity;
import com.mitetro.net.vpn.MitetroVpnService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import unnamed.AppRecord;
import unnamed.AppRepository;
import unnamed.BaseActivity;
import unnamed.FlowRecord;
import unnamed.Listener;
import unnamed.PolicyStore;
import unnamed.TaskRunnable;

/**
 * The launcher: protection and block-all switches, the apps seen with their counts, and the
 * actions (journal, statistics, diagnostics, backup and restore, profiles).
 */
public final class MainActivity extends BaseActivity {
    public static final int REQUEST_VPN = 42;
    public static final int REQUEST_DIAGNOSTICS = 43;
    public static final int REQUEST_BACKUP = 44;
    public static final int REQUEST_RESTORE = 45;

    public final ArrayList<String> appLines = new ArrayList<>();
    public final ArrayList<String> appKeys = new ArrayList<>();
    public ArrayAdapter<String> adapter;
    public TextView state;
    public SwitchCompat protection;
    public SwitchCompat blockAll;
    /** True while refresh sets the switches, so their listeners ignore it. */
    public boolean updating;
    public final Listener refresher = () -> runOnUiThread(this::refresh);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlowJournal.INSTANCE.init(this);
        PolicyStore.INSTANCE.initialize(this);
        FlowJournal.INSTANCE.compact(30);
        FlowJournal.INSTANCE.recentAsync(300, rows -> {
            restore(rows);
            return Unit.INSTANCE;
        });

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(16, 16, 16, 16);
        state = new TextView(this);
        protection = new SwitchCompat(this);
        protection.setText(getString(R.string.protection));
        protection.setOnCheckedChangeListener((button, checked) -> {
            if (!updating) setProtection(checked);
        });
        blockAll = new SwitchCompat(this);
        blockAll.setText(getString(R.string.block_all));
        blockAll.setOnCheckedChangeListener((button, checked) -> {
            if (!updating) PolicyStore.INSTANCE.setBlockAll(checked);
        });
        root.addView(state);
        root.addView(protection);
        root.addView(blockAll);

        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.VERTICAL);
        addRow(actions, button(R.string.journal_title, () -> startActivity(new Intent(this, JournalActivity.class))),
                button(R.string.statistics, this::showStatistics),
                button(R.string.export_diagnostics, () -> createDocument("application/zip", "mitetro-diagnostics.zip", REQUEST_DIAGNOSTICS)));
        addRow(actions, button(R.string.backup_policy, () -> createDocument("application/json", "mitetro-policy.json", REQUEST_BACKUP)),
                button(R.string.restore_policy, () -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), REQUEST_RESTORE)));
        addRow(actions, button(R.string.save_profile, this::saveProfile), button(R.string.apply_profile, this::chooseProfile));
        root.addView(actions);

        ListView apps = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, appLines);
        apps.setAdapter(adapter);
        apps.setOnItemClickListener((parent, view, position, id) ->
                startActivity(new Intent(this, AppDetailActivity.class).putExtra("app_key", appKeys.get(position))));
        root.addView(apps, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    @Override
    public void onStart() {
        super.onStart();
        AppRepository.listeners.add(refresher);
        PolicyStore.listeners.add(refresher);
        refresh();
    }

    @Override
    public void onStop() {
        AppRepository.listeners.remove(refresher);
        PolicyStore.listeners.remove(refresher);
        super.onStop();
    }

    private Button button(int label, Runnable action) {
        Button button = new Button(this);
        button.setText(getString(label));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private static void addRow(LinearLayout parent, Button... buttons) {
        LinearLayout row = new LinearLayout(parent.getContext());
        for (Button button : buttons) {
            row.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        parent.addView(row);
    }

    /** Puts journaled flows not yet known into the app records, oldest first. */
    public void restore(List<FlowRecord> rows) {
        for (int i = rows.size() - 1; i >= 0; i--) {
            FlowRecord flow = rows.get(i);
            if (!AppRepository.flowIds.add(flow.eventId)) continue;
            AppRecord record = AppRepository.getRecord(flow.appKey);
            record.uid = flow.uid;
            if (!flow.packages.isEmpty()) record.packages = flow.packages;
            record.lastSeen = Math.max(record.lastSeen, flow.startedAt);
            record.addFlow(flow);
            (flow.allowed ? record.allowedCount : record.blockedCount).incrementAndGet();
        }
        AppRepository.flush();
    }

    /** Shows the service's and the network's state, the switches and the apps, latest first. */
    public void refresh() {
        updating = true;
        state.setText(getString(R.string.state_line, AppRepository.serviceState, AppRepository.network));
        protection.setChecked("running".equals(AppRepository.serviceState));
        blockAll.setChecked(PolicyStore.blockAll);
        updating = false;
        List<AppRecord> records = new ArrayList<>(AppRepository.knownKeys.values());
        records.sort((a, b) -> Long.compare(b.lastSeen, a.lastSeen));
        appLines.clear();
        appKeys.clear();
        for (AppRecord record : records) {
            appKeys.add(record.key);
            appLines.add(getString(R.string.app_row, record.key, record.allowedCount.get(), record.blockedCount.get()));
        }
        adapter.notifyDataSetChanged();
    }

    /** On asks for the user's consent to a VPN first; off stops the service. */
    public void setProtection(boolean on) {
        if (!on) {
            startService(new Intent(this, MitetroVpnService.class).setAction(MitetroVpnService.ACTION_STOP));
            return;
        }
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, REQUEST_VPN);
        } else {
            onActivityResult(REQUEST_VPN, RESULT_OK, null);
        }
    }

    public void showStatistics() {
        FlowJournal.INSTANCE.totalsAsync(totals -> {
            runOnUiThread(new TaskRunnable(this, totals, (byte) 5));
            return Unit.INSTANCE;
        });
    }

    private void createDocument(String type, String name, int requestCode) {
        startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(type).putExtra(Intent.EXTRA_TITLE, name), requestCode);
    }

    /** Stores the policy's export under the name the user gives. */
    public void saveProfile() {
        EditText name = new EditText(this);
        name.setHint(R.string.profile_name);
        new AlertDialog.Builder(this)
                .setTitle(R.string.save_profile)
                .setView(name)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String profile = name.getText().toString().trim();
                    if (profile.isEmpty()) return;
                    synchronized (PolicyStore.INSTANCE) {
                        Map profiles = new LinkedHashMap(PolicyStore.profiles);
                        profiles.put(profile, PolicyStore.exportState(false));
                        PolicyStore.profiles = profiles;
                        PolicyStore.saveProfiles();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void chooseProfile() {
        List<String> names = new ArrayList<>(PolicyStore.profiles.keySet());
        Collections.sort(names);
        new AlertDialog.Builder(this)
                .setTitle(R.string.apply_profile)
                .setItems(names.toArray(new String[0]), (dialog, which) -> applyProfile(names.get(which)))
                .show();
    }

    /** Restores a saved profile and remembers it as the active one. */
    public void applyProfile(String name) {
        if (!PolicyStore.INSTANCE.restoreState((String) PolicyStore.profiles.get(name))) {
            Toast.makeText(this, R.string.restore_refused, Toast.LENGTH_LONG).show();
            return;
        }
        PolicyStore.activeProfile = name;
        PolicyStore.prefs.edit().putString("active_profile", name).apply();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            refresh();
            return;
        }
        if (requestCode == REQUEST_VPN) {
            startService(new Intent(this, MitetroVpnService.class));
            return;
        }
        Uri uri = data == null ? null : data.getData();
        if (uri == null) return;
        try {
            if (requestCode == REQUEST_RESTORE) {
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    ByteArrayOutputStream text = new ByteArrayOutputStream();
                    in.transferTo(text);
                    boolean restored = PolicyStore.INSTANCE.restoreState(text.toString(StandardCharsets.UTF_8.name()));
                    Toast.makeText(this, restored ? R.string.restore_done : R.string.restore_refused, Toast.LENGTH_LONG).show();
                }
                return;
            }
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                if (requestCode == REQUEST_DIAGNOSTICS) {
                    DiagnosticsExporter.INSTANCE.write(this, out);
                } else if (requestCode == REQUEST_BACKUP) {
                    out.write(PolicyStore.exportState(true).getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            Toast.makeText(this, getString(R.string.file_failed, e.getMessage()), Toast.LENGTH_LONG).show();
        }
    }
}
