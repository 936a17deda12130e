/*
 * Tests of what KioskActivity does without user input. One test covers the idle timer that clears
 * chosen apps' data through owner actions. The other covers the receivers for power changes and
 * for the two configuration broadcasts. The helpers send broadcasts with or without
 * PERMISSION_SET_CONFIGURATION and then idle the main looper. This shows which senders are heard,
 * and the effects are checked straight after.
 */
package com.velsarel.kiosklauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.KeyguardManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.velsarel.kiosklauncher.helper.PreferencesHelper;
import com.velsarel.kiosklauncher.service.AutomaticConfigPollingIntentService;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** What the home screen does on its own: H7 idle clearing, H10 system broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class HomeEventsTest {
    @Rule
    public final ProcessReset processReset = new ProcessReset();
    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    @Config(shadows = OwnerActions.class)
    public void h7_idleTimeoutClearsAppData() throws Exception {
        // The OwnerActions shadow records each request as a string such as "clear
        // com.example.alpha", so its actions list shows what was cleared and when.
        Device.makeDeviceOwner();
        // With a timeout of "1", the trace below shows data cleared 60 s after the last touch.
        Device.prefs().edit().putStringSet("clear_data_apps", new HashSet<>(Collections.singletonList("com.example.alpha")))
                .putString("clear_app_data_idle_timeout", "1").commit();
        KioskActivity home = Home.start();

        // Waiting 30 s before the touch proves the timer restarts on touch: counted from start, it
        // would have fired 30 s after the touch, before the 59.9 s check.
        Home.idleFor(30000);
        long now = SystemClock.uptimeMillis();
        MotionEvent touch = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0);
        home.dispatchTouchEvent(touch);
        Home.idleFor(59900);
        assertEquals(Collections.emptyList(), OwnerActions.actions);
        Home.idleFor(100);
        assertEquals(Collections.singletonList("clear com.example.alpha"), OwnerActions.actions);
        // Another 60 s with no touch clears again, so the timer repeats instead of firing once.
        Home.idleFor(60000);
        assertEquals(Arrays.asList("clear com.example.alpha", "clear com.example.alpha"), OwnerActions.actions);
    }

    @Test
    public void h10_powerAndProvisioningBroadcasts() throws Exception {
        Device.makeDeviceOwner();
        Device.prefs().edit().putBoolean("sleep_power_connect", true).commit();
        KioskActivity home = Home.start();
        KeyguardManager keyguard = home.getSystemService(KeyguardManager.class);

        send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        // Unplugging leaves the keyguard unlocked; only connecting power locks it.
        assertFalse(keyguard.isKeyguardLocked());
        send(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertTrue(keyguard.isKeyguardLocked());
        // With sleep_power_connect on, connecting power both locks the keyguard and sets the
        // forceScreenOff flag.
        assertTrue(KioskLauncher.forceScreenOff);

        // an app without the permission is not heard
        send(new Intent(KioskActivity.INTENT_SET_REGISTRATION_KEY).putExtra("registration_key", "KEY-0"));
        send(new Intent(KioskActivity.INTENT_SET_CONFIG_URL).putExtra("config_url", "http://localhost:8765/other.json"));
        // Both values are still as on a fresh install after the broadcasts without the permission.
        assertEquals("", PreferencesHelper.getInstance().getProvisioningRegistrationKey());
        assertEquals("", PreferencesHelper.getInstance().getAutomaticConfigUrl());

        sendAsConfigurer(new Intent(KioskActivity.INTENT_SET_REGISTRATION_KEY).putExtra("registration_key", "KEY-1"));
        assertEquals("KEY-1", PreferencesHelper.getInstance().getProvisioningRegistrationKey());
        // A key with the permission is stored at once and confirmed by a toast.
        assertTrue(ShadowToast.showedToast("Registration key set"));
        // the stand-in refuses the registration the key starts, reported before the next broadcast
        Device.await(() -> ShadowToast.showedToast(home.getString(R.string.failed_to_register_device)));
        sendAsConfigurer(new Intent(KioskActivity.INTENT_SET_REGISTRATION_KEY));
        // A key broadcast without the registration_key extra only shows a hint toast.
        assertTrue(ShadowToast.showedToast("Please include registration_key"));

        sendAsConfigurer(new Intent(KioskActivity.INTENT_SET_CONFIG_URL).putExtra("config_url", "http://localhost:8765/config.json"));
        assertEquals("http://localhost:8765/config.json", PreferencesHelper.getInstance().getAutomaticConfigUrl());
        boolean pollQueued = false;
        for (JobInfo job : home.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            // The OR over every pending job passes if any job targets the polling service; no such
            // job leaves pollQueued false.
            pollQueued |= job.getService().getClassName().equals(AutomaticConfigPollingIntentService.class.getName());
        }
        assertTrue(pollQueued);
        sendAsConfigurer(new Intent(KioskActivity.INTENT_SET_CONFIG_URL));
        // The hint must be the latest toast, not just any earlier one.
        assertEquals("Please include config_url", ShadowToast.getTextOfLatestToast());
    }

    private static void send(Intent intent) {
        Device.app().sendBroadcast(intent);
        // Receivers run on the main looper, so it is idled before the caller checks the effect.
        ShadowLooper.idleMainLooper();
    }

    private static void sendAsConfigurer(Intent intent) {
        // The broadcast carries PERMISSION_SET_CONFIGURATION; the test relies on this being what
        // lets the configuration actions be heard.
        Device.app().sendBroadcast(intent, KioskActivity.PERMISSION_SET_CONFIGURATION);
        ShadowLooper.idleMainLooper();
    }
}
