/*
 * Exercises the heartbeat: the repeating alarm and install, uninstall and removal broadcasts
 * enqueue PollingJobIntentService, which QueuedWork holds until run, and each run posts a JSON
 * report to the heartbeat URL on the StandIn server. The tests check the alarm's interval, the
 * report's fields, that installedapplications lists everything at first and afterwards only
 * packages changed since the last accepted report, that install and uninstall results ride on
 * heartbeats once registered, and that a refused request sets KioskLauncher's failure flag and
 * message.
 */
package com.velsarel.kiosklauncher.remote;

import static com.velsarel.kiosklauncher.Device.alarm;
import static com.velsarel.kiosklauncher.Device.app;
import static com.velsarel.kiosklauncher.Device.await;
import static com.velsarel.kiosklauncher.Device.fire;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;

import com.velsarel.kiosklauncher.KioskLauncher;
import com.velsarel.kiosklauncher.ProcessReset;
import com.velsarel.kiosklauncher.QueuedWork;
import com.velsarel.kiosklauncher.StandIn;
import com.velsarel.kiosklauncher.bus.InternalEvent;
import com.velsarel.kiosklauncher.helper.PreferencesHelper;
import com.velsarel.kiosklauncher.receiver.PollingAlarmReceiver;
import com.velsarel.kiosklauncher.service.PollingJobIntentService;
import com.velsarel.kiosklauncher.util.AppState;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWork.class)
public class HeartbeatTest {
    @Rule
    public final ProcessReset processReset = new ProcessReset();
    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void bookedHeartbeatReportsTheDevice() throws Exception {
        AppState.scheduleAlarms(app());

        ShadowAlarmManager.ScheduledAlarm heartbeat = alarm(PollingAlarmReceiver.class);
        // The heartbeat alarm repeats every fifteen minutes.
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, heartbeat.getIntervalMs());
        fire(heartbeat);
        // Firing the alarm enqueues the service, so the test waits for that before running it.
        await(() -> !QueuedWork.queued(PollingJobIntentService.class).isEmpty());
        QueuedWork.run(PollingJobIntentService.class);

        // The request body is the JSON report; its identifier is the device UID.
        JSONObject report = new JSONObject(standIn.awaitRequest("/heartbeat").body);
        assertEquals(PreferencesHelper.getInstance().getDeviceUID(), report.getString("identifier"));
        assertFalse(KioskLauncher.heartbeatFail);
    }

    @Test
    public void reportCarriesTheDeviceStateAndChangedAppsOnly() throws Exception {
        StandIn.registered();

        // The first report after registration carries every listed key; only the version, package,
        // build and subscription values are checked.
        JSONObject first = heartbeat();
        for (String key : new String[]{"serial", "androidversion", "model", "brand", "buildnumber", "timezone",
                "provisioned", "systemupdatepending", "screenon", "permissionsgranted", "batterylevel", "ischarging",
                "latitude", "longitude", "licencekey", "intrial", "wipecommandreceived", "defaultuseragent", "idlemode"}) {
            assertTrue(key, first.has(key));
        }
        assertEquals("1.6.7 (Build 194)", first.getString("kioskversion"));
        assertEquals("com.velsarel.kiosklauncher", first.getString("kioskpackage"));
        assertEquals(194, first.getInt("build"));
        assertEquals("sub-1", first.getString("subscriptionkey"));
        // The first report lists every installed package, including the kiosk's own.
        assertTrue(installed(first).contains("\"packagename\":\"com.velsarel.kiosklauncher\""));
        assertFalse(first.has("devicestatusmessage"));

        // A second report with nothing installed or removed in between sends an empty list.
        assertEquals(0, heartbeat().getJSONArray("installedapplications").length());

        // Installing a package through the package manager shadow makes it appear in the next
        // report.
        PackageInfo added = new PackageInfo();
        added.packageName = "com.example.added";
        shadowOf(app().getPackageManager()).installPackage(added);
        assertTrue(installed(heartbeat()).contains("\"packagename\":\"com.example.added\""));
    }

    @Test
    public void installAndUninstallResultsAreReportedWhenRegistered() throws Exception {
        Intent installed = new Intent("com.velsarel.kiosklauncher.INSTALL_COMPLETE").setPackage(app().getPackageName())
                .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, "com.example.app");
        // Before registration an install result only posts TYPE_APP_INSTALLED and queues no
        // heartbeat.
        app().sendBroadcast(installed);
        await(() -> true);
        assertTrue(standIn.events.contains(InternalEvent.TYPE_APP_INSTALLED));
        assertTrue(QueuedWork.queued(PollingJobIntentService.class).isEmpty());

        StandIn.registered();
        app().sendBroadcast(installed);
        app().sendBroadcast(new Intent("com.velsarel.kiosklauncher.UNINSTALL_COMPLETE").setPackage(app().getPackageName())
                .putExtra("com.velsarel.kiosklauncher.extra.PACKAGE_NAME", "com.example.old"));
        // Once registered, each result queues its own heartbeat, so one run sends two reports.
        await(() -> QueuedWork.queued(PollingJobIntentService.class).size() == 2);
        QueuedWork.run(PollingJobIntentService.class);

        await(() -> standIn.received("/heartbeat").size() == 2);
        // devicestatusmessage is itself a JSON string inside the report, so it is parsed a second
        // time.
        JSONObject install = new JSONObject(new JSONObject(standIn.received("/heartbeat").get(0).body).getString("devicestatusmessage"));
        assertEquals("installed", install.getString("status"));
        assertEquals("com.example.app", install.getString("uniquedata"));
        assertEquals("applicationinstallstatus", install.getString("purpose"));
        JSONObject uninstall = new JSONObject(new JSONObject(standIn.received("/heartbeat").get(1).body).getString("devicestatusmessage"));
        assertEquals("uninstalled", uninstall.getString("status"));
        assertEquals("Successfully Uninstalled com.example.old", uninstall.getString("message"));
    }

    @Test
    public void refusedHeartbeatIsKeptAsTheFailure() throws Exception {
        // The StandIn server does not serve this path, so it answers 404.
        PreferencesHelper.getInstance().setHeartbeatHttpUrl("http://localhost:8765/elsewhere");

        PollingJobIntentService.startPoll(app(), new Intent(app(), PollingJobIntentService.class));
        QueuedWork.run(PollingJobIntentService.class);

        assertEquals(1, standIn.received("/elsewhere").size());
        assertTrue(KioskLauncher.heartbeatFail);
        // The failure message is "HeartBeat HTTP " followed by the status code, here 404.
        assertEquals("HeartBeat HTTP 404", KioskLauncher.heartbeatFailMessage);
    }

    /**
     * A package installed before a refused report must still appear in the next accepted one, so
     * changes are kept until a report succeeds.
     */
    @Test
    public void appsChangedBeforeAFailedReportGoWithTheNextOne() throws Exception {
        heartbeat();
        PackageInfo added = new PackageInfo();
        added.packageName = "com.example.added";
        shadowOf(app().getPackageManager()).installPackage(added);
        String url = PreferencesHelper.getInstance().getHeartbeatHttpUrl();
        PreferencesHelper.getInstance().setHeartbeatHttpUrl("http://localhost:8765/elsewhere");
        PollingJobIntentService.startPoll(app(), new Intent(app(), PollingJobIntentService.class));
        QueuedWork.run(PollingJobIntentService.class);

        PreferencesHelper.getInstance().setHeartbeatHttpUrl(url);
        assertTrue(installed(heartbeat()).contains("\"packagename\":\"com.example.added\""));
    }

    @Test
    public void removedPackageQueuesAHeartbeatWhenRegistered() {
        // A removed package queues a heartbeat only after registration.
        Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.old"));
        app().sendBroadcast(removed);
        await(() -> true);
        assertTrue(QueuedWork.queued(PollingJobIntentService.class).isEmpty());

        StandIn.registered();
        app().sendBroadcast(removed);
        await(() -> QueuedWork.queued(PollingJobIntentService.class).size() == 1);
    }

    private JSONObject heartbeat() throws Exception {
        // Counting first lets the helper return the report this call sent; it reads index before
        // without waiting, which relies on QueuedWork.run having sent it.
        int before = standIn.received("/heartbeat").size();
        PollingJobIntentService.startPoll(app(), new Intent(app(), PollingJobIntentService.class));
        QueuedWork.run(PollingJobIntentService.class);
        return new JSONObject(standIn.received("/heartbeat").get(before).body);
    }

    /**
     * Returns the list as JSON text, so tests can search for a "packagename" pair.
     */
    private static String installed(JSONObject report) throws Exception {
        JSONArray apps = report.getJSONArray("installedapplications");
        return apps.toString();
    }
}
