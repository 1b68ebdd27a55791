/*
 * Robolectric tests for AppDetailActivity opened for one app key. Setup gives the app an in-memory
 * record with an open flow (domain cdn.example.org) and a finished flow, and writes only the
 * finished one, with 2048 bytes up, to the journal. Tests cover the rows the adapter builds,
 * adding rules and refusing duplicates, the block switches and the mask they store, the network
 * and temporary-access dialogs as judged by PolicyStore.evaluateConnection, the add-rule dialog,
 * and finishing without an app key.
 */
package com.mitetro.net.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mitetro.net.R;
import com.mitetro.net.TestSupport;
import com.mitetro.net.journal.FlowJournal;
import com.mitetro.net.journal.FlowJournalTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.AppRecord;
import unnamed.AppRepository;
import unnamed.ConnectionRow;
import unnamed.FlowRecord;
import unnamed.HeaderRow;
import unnamed.PolicyStore;
import unnamed.PolicyStoreTest;
import unnamed.RuleRow;
import unnamed.RuleTarget;

@RunWith(RobolectricTestRunner.class)
public class AppDetailActivityTest {
    static final String APP = "com.example.app";
    AppDetailActivity activity;
    FlowRecord active;

    @Before
    public void open() throws Exception {
        TestSupport.freshJournal(RuntimeEnvironment.getApplication());
        PolicyStoreTest.freshPolicy();
        AppRepository.knownKeys.clear();
        // knownKeys is cleared first so this record starts without flows from earlier tests.
        AppRecord record = AppRepository.getRecord(APP);
        active = FlowJournalTest.flow(System.currentTimeMillis(), APP, true);
        active.domain = "cdn.example.org";
        FlowRecord finished = FlowJournalTest.flow(System.currentTimeMillis() - 5000, APP, true);
        finished.endedAt = System.currentTimeMillis();
        record.addFlow(active);
        record.addFlow(finished);
        // bytesUp is set after addFlow but before the journal write, so the stored row carries
        // 2048 bytes, shown as "2.0 KB".
        finished.bytesUp = 2048;
        FlowJournal.INSTANCE.record(finished);
        activity = Robolectric.buildActivity(AppDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AppDetailActivity.class).putExtra("app_key", APP)).setup().get();
        // Waits for the journal write and the activity's read, then idles the main looper so their
        // results reach the views.
        TestSupport.await(cb -> FlowJournal.INSTANCE.countAsync(cb));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Row class names in order, so a test can check the whole layout in one comparison.
     */
    List<String> rowKinds() {
        List<String> kinds = new ArrayList<>();
        for (Object row : activity.rowAdapter.rows) kinds.add(row.getClass().getSimpleName());
        return kinds;
    }

    @Test
    public void showsRulesAndConnectionsUnderTheirHeaders() {
        // The rules section is empty (EmptyRow). The next section holds one connection, the open
        // flow, and a last section holds the other flow.
        assertEquals(List.of("HeaderRow", "EmptyRow", "HeaderRow", "ConnectionRow", "HeaderRow", "ConnectionRow"), rowKinds());
        assertEquals(activity.getString(R.string.conns_section, 1), ((HeaderRow) activity.rowAdapter.rows.get(2)).title);
        assertEquals(active, ((ConnectionRow) activity.rowAdapter.rows.get(3)).flow);
        // 2048 bytes up from the journaled flow is shown as "2.0 KB".
        assertTrue(((TextView) activity.findViewById(R.id.persistent_stats)).getText().toString().contains("2.0 KB"));

        // Direction 1 is shown as "Outgoing". In these tests bit 1 means outgoing, 2 incoming and
        // 3 both.
        activity.addBlockRule(RuleTarget.URL, "news.example", "/ads", 1);
        assertEquals(activity.getString(R.string.rules_section, 1), ((HeaderRow) activity.rowAdapter.rows.get(0)).title);
        String rule = activity.rowAdapter.textOf(activity.rowAdapter.rows.get(1));
        assertEquals("URL news.example/ads · Outgoing · Block", rule);
        // Adding an identical rule keeps one rule, shows the rule_exists toast and leaves row 1 a
        // RuleRow.
        activity.addBlockRule(RuleTarget.URL, "news.example", "/ads", 1);
        assertEquals(1, PolicyStore.rules.size());
        assertEquals(activity.getString(R.string.rule_exists), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.rowAdapter.rows.get(1) instanceof RuleRow);

        // Tapping a connection offers to block its domain.
        ListView rows = activity.findViewById(R.id.rows);
        // Row 3 is the open connection with a domain. Confirming its dialog adds a DOMAIN rule for
        // cdn.example.org as the second rule.
        shadowOf(rows).performItemClick(3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cdn.example.org", PolicyStore.rules.get(1).value);
        assertEquals(RuleTarget.DOMAIN, PolicyStore.rules.get(1).type);
    }

    @Test
    public void blockSwitchesStoreTheMask() {
        int[] seen = new int[4];
        // Each switch is cleared before the next, so each entry records one switch alone: both 3,
        // out 1, in 2, none 0.
        activity.blockSwitch.setChecked(true);
        seen[0] = PolicyStore.getAppMask(APP);
        activity.blockSwitch.setChecked(false);
        activity.blockOutSwitch.setChecked(true);
        seen[1] = PolicyStore.getAppMask(APP);
        activity.blockOutSwitch.setChecked(false);
        activity.blockInSwitch.setChecked(true);
        seen[2] = PolicyStore.getAppMask(APP);
        activity.blockInSwitch.setChecked(false);
        seen[3] = PolicyStore.getAppMask(APP);
        assertEquals("[3, 1, 2, 0]", java.util.Arrays.toString(seen));
        // Setting out and in together makes mask 3, which also checks the block switch.
        activity.blockOutSwitch.setChecked(true);
        activity.blockInSwitch.setChecked(true);
        assertTrue(activity.blockSwitch.isChecked());
        // Masks are saved in "app_masks" as "key|mask" strings.
        assertEquals(Collections.singleton(APP + "|3"), PolicyStore.prefs.getStringSet("app_masks", null));
    }

    @Test
    public void policyDialogsChangeTheDecision() {
        // An owner with uid 10100 whose only package is the app, attributed EXACT.
        unnamed.ConnectionOwner owner = new unnamed.ConnectionOwner(10100, Collections.singletonList(APP), unnamed.OwnerType.EXACT);
        // The same destination address that flow() records, as four bytes.
        byte[] ip = {93, (byte) 184, (byte) 216, 34};
        unnamed.ConnectionRequest wifi = new unnamed.ConnectionRequest(unnamed.TransportType.WIFI, false, false, true);
        PolicyStore.seenApps = Collections.singleton(APP);

        // The first dialog picks the network type (item 0, stored as "wifi") and the second the
        // policy (item 1, stored as "BLOCK").
        activity.findViewById(R.id.network_policy).performClick();
        AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(types.getListView()).performItemClick(0);
        AlertDialog policies = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(policies.getListView()).performItemClick(1);
        // With that policy a wifi request is decided with reason POLICY_NETWORK.
        assertEquals("POLICY_NETWORK", PolicyStore.INSTANCE.evaluateConnection(owner, ip, Collections.emptyList(), wifi).reason);
        assertTrue(PolicyStore.prefs.getString("network_policies", "").contains("\"wifi\":\"BLOCK\""));

        // Temporary access item 0 then outranks the network block: the reason becomes
        // TEMPORARY_ALLOW, saved under "temporary".
        activity.findViewById(R.id.temporary_access).performClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        assertEquals("TEMPORARY_ALLOW", PolicyStore.INSTANCE.evaluateConnection(owner, ip, Collections.emptyList(), wifi).reason);
        assertTrue(PolicyStore.prefs.getString("temporary", "").contains("ALLOW"));
    }

    @Test
    public void addRuleDialogStoresABlockRule() {
        activity.findViewById(R.id.add_rule).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.Spinner type = TestSupport.find(dialog.getWindow().getDecorView(), android.widget.Spinner.class);
        // Spinner item 1 selects the DOMAIN type, as the assertions below confirm.
        type.setSelection(1);
        TestSupport.find(dialog.getWindow().getDecorView(), android.widget.EditText.class).setText("ads.example");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, PolicyStore.rules.size());
        assertEquals(RuleTarget.DOMAIN, PolicyStore.rules.get(0).type);
        // The dialog stores direction 3, both directions.
        assertEquals(3, PolicyStore.rules.get(0).dir);
        // A subdomain matches with direction 3, so a domain rule also covers its subdomains.
        assertEquals(3, ((unnamed.RuleSet) PolicyStore.rulesByKey.get(APP)).matchDomain("www.ads.example"));
    }

    @Test
    public void finishesWithoutAnAppKey() {
        // Without the "app_key" extra the activity finishes during setup and leaves record null.
        AppDetailActivity bare = Robolectric.buildActivity(AppDetailActivity.class).setup().get();
        assertTrue(bare.isFinishing());
        assertEquals(null, bare.record);
    }
}
