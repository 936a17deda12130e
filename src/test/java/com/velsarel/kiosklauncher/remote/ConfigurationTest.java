/*
 * Runs configuration polls through AutomaticConfigPollingIntentService, where the QueuedWork
 * shadow holds enqueued work until run is called and the StandIn rule serves configuration and
 * records requests and posted events. A registered device asks /klr/GetConfiguration, applies
 * settings, folders and icons, saves icon images and tries licence activation; a later forced poll
 * with disconnect_device drops the registration and queues a heartbeat. An unregistered device
 * instead polls the automatic config URL on a repeating alarm, and reads klconfig.json from the
 * kiosk folder once that URL is empty. The last test shows each incoming value checked against its
 * preference's type, with rejected values leaving the old value or no key at all.
 */
package com.velsarel.kiosklauncher.remote;

import static com.velsarel.kiosklauncher.Device.alarm;
import static com.velsarel.kiosklauncher.Device.app;
import static com.velsarel.kiosklauncher.Device.await;
import static com.velsarel.kiosklauncher.Device.fire;
import static com.velsarel.kiosklauncher.Device.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.velsarel.kiosklauncher.ProcessReset;
import com.velsarel.kiosklauncher.QueuedWork;
import com.velsarel.kiosklauncher.StandIn;
import com.velsarel.kiosklauncher.bus.InternalEvent;
import com.velsarel.kiosklauncher.helper.LicenceHelper;
import com.velsarel.kiosklauncher.helper.PreferencesHelper;
import com.velsarel.kiosklauncher.helper.StorageHelper;
import com.velsarel.kiosklauncher.receiver.AutomaticConfigPollingAlarmReceiver;
import com.velsarel.kiosklauncher.service.AutomaticConfigPollingIntentService;
import com.velsarel.kiosklauncher.service.PollingJobIntentService;
import com.velsarel.kiosklauncher.util.AppState;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWork.class)
public class ConfigurationTest {
    /**
     * A base64 PNG data URI served as an icon's image; the poll saves it as a file named by the
     * icon's ImageID.
     */
    private static final String PNG = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    @Rule
    public final ProcessReset processReset = new ProcessReset();
    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void registeredDeviceAppliesTheServersConfiguration() throws Exception {
        // One configuration covering plain settings, a folder with one app and one URL, one icon
        // and a licence key, so a single poll exercises each kind of value.
        standIn.config("{\"theme\": \"Red\", \"keep_screen_on\": true, \"screen_brightness\": 128,"
                + " \"folders\": [{\"name\": \"Work\", \"applications\": [\"com.example.mail\"], \"urls\": [\"https://example.com;Example\"]}],"
                + " \"icons\": [{\"ImageID\": 7, \"Data\": \"app\", \"Base64\": \"" + PNG + "\"}],"
                + " \"licence_key\": \"LIC-1\"}");
        StandIn.registered();
        // With force false the poll is only enqueued; QueuedWork.run then executes it on the
        // test's command.
        AutomaticConfigPollingIntentService.startPoll(app(), new Intent(app(), AutomaticConfigPollingIntentService.class), false);

        QueuedWork.run(AutomaticConfigPollingIntentService.class);

        StandInServer.Received get = standIn.awaitRequest("/klr/GetConfiguration");
        // The query carries the device UID and the force flag, and the subscription key travels
        // with the request.
        assertEquals("/klr/GetConfiguration?identifier=" + PreferencesHelper.getInstance().getDeviceUID() + "&force=false", get.path);
        assertEquals("sub-1", get.subscriptionKey);
        // The settings are read only after the reload event arrives.
        await(() -> standIn.events.contains(InternalEvent.TYPE_RELOAD_UI));
        assertEquals("Red", prefs().getString("theme", null));
        assertTrue(prefs().getBoolean("keep_screen_on", false));
        assertEquals("128", prefs().getString("screen_brightness", null));
        assertEquals("Work", PreferencesHelper.getInstance().getFoldersList().get(0).name);
        assertEquals(7, PreferencesHelper.getInstance().getIconsList().get(0).imageID);
        // Icons are saved in the ICONS directory under ImageID plus ".png", here 7.png.
        assertTrue(new File(StorageHelper.getKioskStorageDirectory(StorageHelper.ICONS), "7.png").exists());
        // The licence key makes the poll call /Licence/ActivateType, yet with the answer given
        // here the licence stays unactivated.
        standIn.awaitRequest("/Licence/ActivateType");
        assertFalse(LicenceHelper.getInstance().isActivated());

        standIn.config("{\"disconnect_device\": true}");
        // Passing true forces the poll, which shows as force=true on the second GetConfiguration
        // request.
        AutomaticConfigPollingIntentService.startPoll(app(), new Intent(app(), AutomaticConfigPollingIntentService.class), true);
        QueuedWork.run(AutomaticConfigPollingIntentService.class);
        // Dropping the registration queues a heartbeat, so its presence shows the disconnect has
        // been handled before the checks below.
        await(() -> !QueuedWork.queued(PollingJobIntentService.class).isEmpty());
        assertTrue(standIn.received("/klr/GetConfiguration").get(1).path.endsWith("&force=true"));
        assertFalse(PreferencesHelper.getInstance().isRemotelyRegistered());
        // The registration key is cleared to an empty string rather than removed.
        assertEquals("", PreferencesHelper.getInstance().getRegistrationKey());
    }

    @Test
    public void unregisteredDeviceReadsTheConfigUrlElseTheLocalFileAndPollsPeriodically() throws Exception {
        standIn.store("kiosk.json", "{\"custom_app_title\": \"From URL\"}");
        // An unregistered device with an automatic config URL reads its configuration from that
        // URL, here a file the StandIn server serves from its store.
        PreferencesHelper.getInstance().setAutomaticConfigUrl("http://localhost:8765/store/kiosk.json");
        AppState.setupAutomaticConfigPolling(app());
        ShadowAlarmManager.ScheduledAlarm poll = alarm(AutomaticConfigPollingAlarmReceiver.class);
        // The repeating alarm's interval is the download frequency in minutes times 60000; a
        // frequency of 15 would give 900000 ms.
        assertEquals(PreferencesHelper.getInstance().getAutomaticConfigDownloadFrequency() * 60000L, poll.getIntervalMs());

        // Firing the alarm makes its receiver enqueue the polling service, which is then run by
        // hand.
        fire(poll);
        await(() -> !QueuedWork.queued(AutomaticConfigPollingIntentService.class).isEmpty());
        QueuedWork.run(AutomaticConfigPollingIntentService.class);
        await(() -> "From URL".equals(prefs().getString("custom_app_title", null)));

        PreferencesHelper.getInstance().setAutomaticConfigUrl("");
        // Setting up polling again with an empty URL cancels the repeating alarm.
        AppState.setupAutomaticConfigPolling(app());
        assertNull(alarm(AutomaticConfigPollingAlarmReceiver.class));
        local("{\"custom_app_title\": \"From file\"}");
        assertEquals("From file", prefs().getString("custom_app_title", null));
    }

    @Test
    public void valuesAreCheckedAgainstTheirPreferenceType() throws Exception {
        // Existing values show which rejected inputs keep the old value and which leave the key
        // absent.
        prefs().edit().putString("app_restart_time", "6:00").putString("screen_orientation", "PORTRAIT")
                .putString("settings_password", "old").putBoolean("keep_screen_on", true).apply();

        local("{\"automatic_update_time\": \"7:30\", \"app_restart_time\": \"25:00\","
                + " \"serial_number_source\": \"RO_SERIAL_NUMBER\", \"screen_orientation\": \"SIDEWAYS\","
                + " \"theme\": \"Magenta\", \"screen_brightness\": 300, \"app_icon_size\": 64, \"display_timeout\": 2.5,"
                + " \"default_app\": \"\", \"visible_apps\": \" a , b,b\", \"settings_password\": null,"
                + " \"keep_screen_on\": null, \"custom_app_title\": true, \"wifi_enabled\": \"yes\", \"no_such_key\": 1}");

        assertEquals("7:30", prefs().getString("automatic_update_time", null));
        // An hour of 25 is rejected, so the earlier 6:00 stays.
        assertEquals("6:00", prefs().getString("app_restart_time", null));
        assertEquals("RO_SERIAL_NUMBER", prefs().getString("serial_number_source", null));
        // SIDEWAYS is not accepted, so PORTRAIT stays; theme and brightness are rejected with
        // nothing stored before, so their keys stay absent.
        assertEquals("PORTRAIT", prefs().getString("screen_orientation", null));
        assertFalse(prefs().contains("theme"));
        assertFalse(prefs().contains("screen_brightness"));
        // Accepted numbers are stored as strings, 64 as "64" and 2.5 as "2.5".
        assertEquals("64", prefs().getString("app_icon_size", null));
        assertEquals("2.5", prefs().getString("display_timeout", null));
        assertEquals("", prefs().getString("default_app", null));
        // " a , b,b" is split on commas, trimmed and made a set, so the duplicate b counts once.
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), prefs().getStringSet("visible_apps", null));
        // A null password is stored as an empty string, while a null boolean leaves keep_screen_on
        // at true.
        assertEquals("", prefs().getString("settings_password", null));
        assertTrue(prefs().getBoolean("keep_screen_on", false));
        // A boolean for a text key, "yes" for a boolean key and an unknown key are each dropped.
        assertFalse(prefs().contains("custom_app_title"));
        assertFalse(prefs().contains("wifi_enabled"));
        assertFalse(prefs().contains("no_such_key"));
    }

    /**
     * Writes klconfig.json in the kiosk folder and runs a configuration poll, which reads it when no URL is set.
     */
    private void local(String json) throws Exception {
        // mkdirs is needed because the kiosk folder may not exist yet in a fresh test process.
        File file = new File(StorageHelper.getKioskStorageDirectory(StorageHelper.ROOTDIR), "klconfig.json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        AutomaticConfigPollingIntentService.startPoll(app(), new Intent(app(), AutomaticConfigPollingIntentService.class), false);
        QueuedWork.run(AutomaticConfigPollingIntentService.class);
    }
}
