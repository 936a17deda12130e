/*
 * Checks what each remote push command does when it arrives through either channel. fcm() hands a
 * data message to the FCM service built in registeredDevice, and pushy() sends the Pushy
 * broadcast; both carry the same type, reference and package. effect() gathers everything a
 * command caused since the previous call: started activities, queued work, internal events, owner
 * actions, screen-off and process kill. It then resets those records so consecutive checks stay
 * independent, and eachPushTypeActs uses this to require the same effect from both channels for
 * every row of EFFECTS.
 */
package com.velsarel.kiosklauncher.remote;

import static com.velsarel.kiosklauncher.Device.app;
import static com.velsarel.kiosklauncher.Device.makeDeviceOwner;
import static com.velsarel.kiosklauncher.Device.prefs;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;

import com.velsarel.kiosklauncher.KioskLauncher;
import com.velsarel.kiosklauncher.OwnerActions;
import com.velsarel.kiosklauncher.ProcessReset;
import com.velsarel.kiosklauncher.QueuedWork;
import com.velsarel.kiosklauncher.StandIn;
import com.velsarel.kiosklauncher.fcm.MyFcmListenerService;
import com.velsarel.kiosklauncher.helper.PreferencesHelper;
import com.velsarel.kiosklauncher.service.AutomaticConfigPollingIntentService;
import com.velsarel.kiosklauncher.service.PollingJobIntentService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {QueuedWork.class, OwnerActions.class})
public class PushTest {
    // What each push type does, as effect() describes it; the ObjectBox work stores a DeviceEvent
    private static final String[][] EFFECTS = {
            {"1", "[work PollingJobIntentService, work ObjectBoxJobIntentService]"},
            {"2", "[work ObjectBoxJobIntentService, killed]"},
            {"4", "[start android.settings.WIFI_SETTINGS]"},
            {"5", "[TYPE_REMOTE_PUSH_IDENTIFY_DEVICE]"},
            {"6", "[work AutomaticConfigPollingIntentService, work ObjectBoxJobIntentService]"},
            {"7", "[work ObjectBoxJobIntentService, screen off]"},
            {"8", "[start .WakeUpActivity, work ObjectBoxJobIntentService]"},
            {"9", "[TYPE_REMOTE_PUSH_OPEN_SETTINGS]"},
            {"11", "[work UploadReportDataJobIntentService]"},
            {"12", "[start android.settings.DATE_SETTINGS]"},
            {"13", "[start .KioskActivity]"},
            {"14", "[TYPE_REMOTE_PUSH_LOCATE_WITH_SOUND]"},
            {"15", "[work ObjectBoxJobIntentService forced]"},
            {"16", "[clear com.example.shop]"},
            {"25", "[work AutomaticConfigPollingIntentService forced, work ObjectBoxJobIntentService]"},
            {"201", "[reboot]"},
            {"202", "[work ReportHistoryJobIntentService, work DownloadJobIntentService current]"},
            {"203", "[start .WakeUpActivity, work ReportHistoryJobIntentService, work DownloadJobIntentService beta]"},
            {"204", "[start android.intent.action.MAIN]"},
            {"205", "[work PollingJobIntentService]"},
    };

    @Rule
    public final ProcessReset processReset = new ProcessReset();
    @Rule
    public final StandIn standIn = new StandIn();

    // Built once per test after registration; fcm() delivers through this instance.
    private MyFcmListenerService fcm;

    @Before
    public void registeredDevice() {
        // Registered first, since an unregistered device shows no effect, as the end of
        // eachPushTypeActs checks.
        StandIn.registered();
        fcm = Robolectric.buildService(MyFcmListenerService.class).create().get();
        // The throttled commands act only once the device has been up for 10 seconds
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
    }

    @Test
    public void pushCommandsActWhenTheyArrive() throws Exception {
        // Type 1 queues the heartbeat job, which is then run and must reach /heartbeat.
        fcm(1, "a");
        QueuedWork.run(PollingJobIntentService.class);
        standIn.awaitRequest("/heartbeat");

        // The same reference is sent twice, yet only one config poll is queued, so the repeat is
        // dropped.
        pushy(6, "b");
        pushy(6, "b");
        assertEquals(1, QueuedWork.queued(AutomaticConfigPollingIntentService.class).size());
        QueuedWork.run(AutomaticConfigPollingIntentService.class);
        standIn.awaitRequest("/klr/GetConfiguration");
    }

    @Test
    public void pushesAfterOneWithoutReferenceStillAct() {
        // A null reference comes first; the later pushes, including an FCM one of the same type,
        // must still act.
        pushy(4, null);
        assertEquals("[start android.settings.WIFI_SETTINGS]", effect());
        pushy(12, "c");
        assertEquals("[start android.settings.DATE_SETTINGS]", effect());
        fcm(12, "d");
        assertEquals("[start android.settings.DATE_SETTINGS]", effect());
    }

    @Test
    public void eachPushTypeActs() {
        // Device owner, so commands acting through device policy, such as 201 and 16, are recorded
        // by OwnerActions.
        makeDeviceOwner();
        // Names com.example.shop as the app whose data type 16 clears, matching its row in
        // EFFECTS.
        prefs().edit()
                .putStringSet("clear_data_apps", Collections.singleton("com.example.shop")).apply();

        for (String[] type : EFFECTS) {
            // Each reference is unique per channel and type, so no push is dropped as a repeat.
            fcm(Integer.parseInt(type[0]), "fcm " + type[0]);
            assertEquals("FCM " + type[0], type[1], effect());
            pushy(Integer.parseInt(type[0]), "pushy " + type[0]);
            assertEquals("Pushy " + type[0], type[1], effect());
        }
        // Types 10 and 24 are checked on one channel only.
        fcm(10, "fcm 10");
        assertEquals("[start android.intent.action.VIEW]", effect());
        pushy(24, "pushy 24");
        assertEquals("[start android.settings.HOME_SETTINGS]", effect());

        // Once the device is unregistered, even type 13, which started KioskActivity above, does
        // nothing.
        PreferencesHelper.getInstance().setRemotelyRegistered(false);
        fcm(13, "fcm 13 unregistered");
        assertEquals("[]", effect());
    }

    /**
     * What the device shows since the last call: started activities, queued work, events, policy calls, screen and
     * process state.
     */
    private String effect() {
        // Advances the main looper by one second so that delayed posts run before the effects are
        // read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        List<String> effect = new ArrayList<>();
        for (Intent start = shadowOf(app()).getNextStartedActivity(); start != null; start = shadowOf(app()).getNextStartedActivity()) {
            // Activities started by action are named by that action; the others by short class
            // name, e.g. .KioskActivity.
            effect.add("start " + (start.getAction() != null ? start.getAction() : start.getComponent().getShortClassName()));
        }
        // QueuedWork.queue holds the work intents enqueued since the last clear, in order.
        for (Intent work : QueuedWork.queue) {
            String release = work.getStringExtra("RELEASE_TYPE");
            // Cuts the class name to its last segment, e.g. .service.PollingJobIntentService
            // becomes PollingJobIntentService, then appends RELEASE_TYPE and " forced" for either
            // force extra.
            effect.add("work " + work.getComponent().getShortClassName().replaceAll(".*\\.", "") + (release != null ? " " + release : "")
                    + (work.getBooleanExtra("FORCE_DOWNLOAD", false) || work.getBooleanExtra("forceupload", false) ? " forced" : ""));
        }
        effect.addAll(standIn.events);
        effect.addAll(OwnerActions.actions);
        if (KioskLauncher.forceScreenOff) {
            effect.add("screen off");
        }
        if (ShadowProcess.wasKilled(Process.myPid())) {
            effect.add("killed");
        }
        // Every record is cleared so the next call reports only what the next push caused.
        QueuedWork.queue.clear();
        standIn.events.clear();
        OwnerActions.actions.clear();
        KioskLauncher.forceScreenOff = false;
        ShadowProcess.clearKilledProcesses();
        return effect.toString();
    }

    /**
     * Delivers an FCM data message as Firebase hands it to the app's messaging service.
     */
    private void fcm(int type, String reference) {
        // The type goes in as a string here, while pushy() sends it as an int.
        fcm.handleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("reference", reference).putExtra("type", String.valueOf(type)).putExtra("packagename", "com.example.old"));
    }

    /**
     * Delivers a Pushy message as the Pushy SDK broadcasts it to the app.
     */
    private void pushy(int type, String reference) {
        // setPackage limits delivery to the app's own receivers.
        app().sendBroadcast(new Intent("pushy.me").setPackage(app().getPackageName())
                .putExtra("reference", reference).putExtra("type", type).putExtra("packagename", "com.example.old"));
        // Receivers run on the main looper, so idling delivers the push before this returns.
        ShadowLooper.idleMainLooper();
    }
}
