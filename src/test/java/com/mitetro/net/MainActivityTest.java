/*
 * Robolectric tests for MainActivity, run with TunDevice shadows so the VPN tunnel can be built
 * under test. Each test starts from a fresh journal and policy, cleared AppRepository state and
 * one blocked flow recorded for com.example.seen. It then launches the activity and waits until
 * the journal's background work and the main looper are idle. Tests drive the UI or call
 * onActivityResult directly, then check the activity's fields, PolicyStore's statics and
 * preferences, dialogs, toasts, started intents and bytes written to content URIs.
 */
package com.mitetro.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mitetro.net.host.TunDevice;
import com.mitetro.net.journal.FlowJournal;
import com.mitetro.net.journal.FlowJournalTest;
import com.mitetro.net.ui.AppDetailActivity;
import com.mitetro.net.vpn.MitetroVpnService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.zip.ZipInputStream;

import unnamed.AppRepository;
import unnamed.PolicyStore;
import unnamed.PolicyStoreTest;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TunDevice.BuilderShadow.class, TunDevice.ServiceShadow.class, TunDevice.OwnerShadow.class,
        TunDevice.DescriptorShadow.class})
public class MainActivityTest {
    MainActivity activity;

    @Before
    public void launch() throws Exception {
        // The journal is reset before anything records into it, so the flow recorded below is its
        // only row.
        TestSupport.freshJournal(RuntimeEnvironment.getApplication());
        PolicyStoreTest.freshPolicy();
        // AppRepository keeps static state for the whole run. Clearing it keeps apps and flows
        // from earlier tests out of this list, and resetting serviceState gives every test the
        // same starting state.
        AppRepository.knownKeys.clear();
        AppRepository.flowIds.clear();
        AppRepository.serviceState = "stopped";
        // allowed is false, so the list shows one app with one blocked flow.
        FlowJournal.INSTANCE.record(FlowJournalTest.flow(System.currentTimeMillis(), "com.example.seen", false));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity reads the journal asynchronously. settle waits for that read and for the UI
        // update it posts before any test reads the list.
        settle();
    }

    /** Lets the journal thread finish, then the main thread. */
    static void settle() throws InterruptedException {
        // countAsync queues behind earlier journal work, so its callback arriving means those
        // writes and reads are done. Idling the main looper then delivers results they posted to
        // the UI thread.
        TestSupport.await(cb -> FlowJournal.INSTANCE.countAsync(cb));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the document picker the activity opened last with uri. */
    void pick(Uri uri) {
        // This takes the most recent startActivityForResult intent, so call it right after the
        // action that opens the picker. receiveResult then hands RESULT_OK with uri as data back
        // to the activity.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsAppsFromTheJournalAndReflectsThePolicy() {
        assertEquals(Collections.singletonList("com.example.seen"), activity.appKeys);
        // The one disallowed flow recorded in launch produces the "blocked 1" text.
        assertTrue(activity.appLines.get(0).contains("blocked 1"));
        assertFalse(activity.blockAll.isChecked());
        // Checking the switch writes through to PolicyStore's static flag and its "block_all"
        // preference.
        activity.blockAll.setChecked(true);
        assertTrue(PolicyStore.blockAll);
        assertTrue(PolicyStore.prefs.getBoolean("block_all", false));
        // Changing the store directly must flip the switch back, so the activity follows
        // PolicyStore rather than only its own switch state.
        PolicyStore.INSTANCE.setBlockAll(false);
        assertFalse(activity.blockAll.isChecked());

        ListView apps = TestSupport.find(activity.getWindow().getDecorView(), ListView.class);
        // Idling applies any pending adapter update before the row is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        // Row 0 opens AppDetailActivity with that row's app key as the "app_key" extra.
        shadowOf(apps).performItemClick(0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("com.example.seen", detail.getStringExtra("app_key"));
    }

    @Test
    public void turnsProtectionOnAndOffWithConsent() throws Exception {
        // Turning protection on first asks for VPN consent through an activity-for-result.
        activity.protection.setChecked(true);
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A null prepare result means consent is already granted, so the OK result below leads the
        // activity to start the service.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        // Robolectric only records started services, so the test builds the service with the same
        // intent and runs onStartCommand itself. The service's forwarder exists while it runs.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<MitetroVpnService> service = Robolectric.buildService(MitetroVpnService.class, start).create().startCommand(0, 1);
        assertTrue(service.get().forwarder.running);
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the activity shows what the service published: switch on, and state text
        // containing "running".
        assertTrue(activity.protection.isChecked());
        assertTrue(activity.state.getText().toString().contains("running"));

        // Unchecking sends ACTION_STOP to the service rather than stopping it directly. Delivering
        // that intent as the second start command sets the forwarder to null.
        activity.protection.setChecked(false);
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MitetroVpnService.ACTION_STOP, stop.getAction());
        service.withIntent(stop).startCommand(0, 2);
        assertNull(service.get().forwarder);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.protection.isChecked());
        // Closes the tunnel device the service opened, which is held in a static field and would
        // otherwise carry into later tests.
        TunDevice.current.close();
    }

    @Test
    public void showsStatisticsAndExportsDiagnostics() throws Exception {
        // showStatistics fills its dialog from an asynchronous journal read, so settle must run
        // before the dialog text is read.
        activity.showStatistics();
        settle();
        Dialog stats = ShadowDialog.getLatestDialog();
        String text = ((TextView) stats.findViewById(android.R.id.message)).getText().toString();
        // The only flow, recorded in launch, was blocked, which gives "Allowed flows: 0" and
        // "Blocked flows: 1".
        assertTrue(text, text.contains("Allowed flows: 0\nBlocked flows: 1"));

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        Uri uri = Uri.parse("content://test/diagnostics.zip");
        // Robolectric's content resolver sends whatever is written to uri into this byte array.
        shadowOf(activity.getContentResolver()).registerOutputStream(uri, zip);
        // Calls onActivityResult directly, as if the document picker had returned uri.
        activity.onActivityResult(MainActivity.REQUEST_DIAGNOSTICS, Activity.RESULT_OK, new Intent().setData(uri));
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()))) {
            // Only the first entry's name is checked here; DiagnosticsExporterTest covers the
            // contents.
            assertEquals("state.txt", in.getNextEntry().getName());
        }
    }

    @Test
    public void backsUpRestoresAndRefusesAForeignFile() throws Exception {
        // Mask 3 for the app is the value that must survive the backup-and-restore round trip.
        PolicyStore.appMasks = Collections.singletonMap("com.example.seen", 3);
        ByteArrayOutputStream backup = new ByteArrayOutputStream();
        Uri backupUri = Uri.parse("content://test/policy.json");
        shadowOf(activity.getContentResolver()).registerOutputStream(backupUri, backup);
        activity.onActivityResult(MainActivity.REQUEST_BACKUP, Activity.RESULT_OK, new Intent().setData(backupUri));

        // Clearing the masks shows that the restore puts the value back, not that it simply
        // stayed.
        PolicyStore.appMasks = Collections.emptyMap();
        Uri restoreUri = Uri.parse("content://test/restore.json");
        // The restore reads back exactly the bytes the backup wrote.
        shadowOf(activity.getContentResolver()).registerInputStream(restoreUri, new ByteArrayInputStream(backup.toByteArray()));
        activity.onActivityResult(MainActivity.REQUEST_RESTORE, Activity.RESULT_OK, new Intent().setData(restoreUri));
        assertEquals(Collections.singletonMap("com.example.seen", 3), PolicyStore.appMasks);

        Uri foreign = Uri.parse("content://test/foreign.json");
        shadowOf(activity.getContentResolver()).registerInputStream(foreign,
                new ByteArrayInputStream("{\"schemaVersion\":7}".getBytes(StandardCharsets.UTF_8)));
        // A JSON object holding only a schemaVersion of 7 must be refused with the restore_refused
        // toast and leave the masks as they were.
        activity.onActivityResult(MainActivity.REQUEST_RESTORE, Activity.RESULT_OK, new Intent().setData(foreign));
        assertEquals(activity.getString(R.string.restore_refused), ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonMap("com.example.seen", 3), PolicyStore.appMasks);
    }

    @Test
    public void savesAndAppliesAProfile() {
        PolicyStore.appMasks = Collections.singletonMap("com.example.seen", 2);
        // saveProfile opens a dialog with a name field. Its positive button stores the current
        // masks under that name in the "profiles" preference.
        activity.saveProfile();
        Dialog save = ShadowDialog.getLatestDialog();
        EditText name = TestSupport.find(save.getWindow().getDecorView(), EditText.class);
        name.setText("work");
        ((androidx.appcompat.app.AlertDialog) save).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PolicyStore.prefs.getString("profiles", "").contains("work"));

        // Masks are cleared so that applying the profile visibly restores them.
        PolicyStore.appMasks = Collections.emptyMap();
        activity.chooseProfile();
        androidx.appcompat.app.AlertDialog choose = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Clicking the first item applies the saved profile. The masks come back, and "work"
        // becomes the active profile both in memory and under "active_profile".
        shadowOf(choose.getListView()).performItemClick(0);
        assertEquals(Collections.singletonMap("com.example.seen", 2), PolicyStore.appMasks);
        assertEquals("work", PolicyStore.activeProfile);
        assertEquals("work", PolicyStore.prefs.getString("active_profile", null));
    }
}
