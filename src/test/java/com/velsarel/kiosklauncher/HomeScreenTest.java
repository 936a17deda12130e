package com.velsarel.kiosklauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.velsarel.kiosklauncher.bus.InternalEvent;
import com.velsarel.kiosklauncher.fragment.AppDrawerFragment;
import com.velsarel.kiosklauncher.helper.PreferencesHelper;
import com.velsarel.kiosklauncher.receiver.PollingAlarmReceiver;
import com.velsarel.kiosklauncher.receiver.SetDefaultLauncherAlarmReceiver;
import com.velsarel.kiosklauncher.ui.Launcher;

import java.time.Duration;

import org.greenrobot.eventbus.EventBus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

/** The home screen as the app icon starts it: H1, H9, H11, H12 (against the stand-in server), H13. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    @Rule
    public final ProcessReset processReset = new ProcessReset();
    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void h1_appIconStartsTheKioskHomeScreen() throws Exception {
        Intent launch = Device.app().getPackageManager().getLaunchIntentForPackage(Device.app().getPackageName());
        // The package's launch intent names Launcher, not KioskActivity, so the icon always passes
        // through the trampoline first.
        assertEquals(Launcher.class.getName(), launch.getComponent().getClassName());
        Activity launcher = StartApp.start(launch).get();
        Intent next = Home.nextStarted(launcher);
        assertEquals(KioskActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        // The trampoline starts KioskActivity, finishes itself and clears the first-launch flag in
        // one pass.
        assertFalse(PreferencesHelper.getInstance().isFirstLaunch());

        KioskActivity home = (KioskActivity) StartApp.start(next).get();
        assertEquals("Kiosk Launcher", ((Toolbar) home.findViewById(R.id.toolbar)).getTitle());
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("FRAGMENT_APP_DRAWER") instanceof AppDrawerFragment);
        // On a device with nothing else installed, Browser is the only drawer item.
        assertEquals("[Browser]", StartApp.drawerItems(home).toString());
        for (String action : new String[] {Intent.ACTION_POWER_CONNECTED, KioskActivity.INTENT_SET_REGISTRATION_KEY,
                KioskActivity.INTENT_SET_CONFIG_URL, "com.velsarel.kiosklauncher.INSTALL_COMPLETE"}) {
            // The action is passed as the message, so a failure names the broadcast that has no
            // registered receiver.
            assertTrue(action, shadowOf(Device.app()).hasReceiverForIntent(new Intent(action)));
        }
        assertNotNull(Device.alarm(PollingAlarmReceiver.class));
        // Starting the home screen books both alarms; Device.alarm returns null for a receiver
        // with no alarm.
        assertNotNull(Device.alarm(SetDefaultLauncherAlarmReceiver.class));
    }

    @Test
    public void h9_settingsAreAppliedOnResume() throws Exception {
        Device.makeDeviceOwner();
        ActivityController<? extends Activity> controller = StartApp.startFromLauncherIcon();
        KioskActivity home = (KioskActivity) controller.get();
        // As device owner, the home screen starts in lock task mode with the screen kept on.
        assertTrue(shadowOf(home).isLockTask());
        assertTrue((home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // %KIOSKSERIAL% in the title is replaced by Build.getSerial(), and LANDSCAPE should show
        // up as rotation 90 with auto-rotate off.
        Device.prefs().edit().putString("theme", "Teal").putString("custom_app_title", "Till %KIOSKSERIAL%")
                .putBoolean("keep_screen_on", false).putString("screen_orientation", "LANDSCAPE").commit();
        // The pause and resume is what should apply the committed preferences; the idle then runs
        // anything the resume posted.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();

        assertEquals("Till " + android.os.Build.getSerial(), home.getSupportActionBar().getTitle());
        int teal = home.getColor(R.color.material_teal_primary);
        assertEquals(teal, ((ColorDrawable) home.findViewById(R.id.toolbar).getBackground()).getColor());
        assertEquals(home.getColor(R.color.material_teal_primary_dark), home.getWindow().getStatusBarColor());
        assertEquals(0, home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // ACCELEROMETER_ROTATION of 0 means auto-rotate is off; -1 would mean the setting was
        // never written.
        assertEquals(0, Settings.System.getInt(home.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -1));
        assertEquals(android.view.Surface.ROTATION_90, Settings.System.getInt(home.getContentResolver(), Settings.System.USER_ROTATION, -1));
        // Reapplying the settings on resume keeps lock task mode on.
        assertTrue(shadowOf(home).isLockTask());
    }

    @Test
    public void h11_internalEventsActOnTheHomeScreen() throws Exception {
        Device.makeDeviceOwner();
        KioskActivity home = Home.start();
        EventBus bus = EventBus.getDefault();

        bus.post(new InternalEvent(InternalEvent.TYPE_EXIT_KIOSK_MODE));
        // TYPE_EXIT_KIOSK_MODE takes the home screen out of lock task mode straight away.
        assertFalse(shadowOf(home).isLockTask());

        Device.prefs().edit().putString("custom_app_title", "Front desk").commit();
        bus.post(new InternalEvent(InternalEvent.TYPE_RELOAD_UI));
        // TYPE_RELOAD_UI rereads the title committed just before it.
        assertEquals("Front desk", home.getSupportActionBar().getTitle());

        bus.post(new InternalEvent(InternalEvent.TYPE_REMOTE_PUSH_IDENTIFY_DEVICE));
        Dialog identify = ShadowDialog.getLatestDialog();
        assertTrue(identify.isShowing());
        String uid = PreferencesHelper.getInstance().getDeviceUID();
        // The identify dialog's message contains the device UID, so a person at the device can
        // match it.
        assertTrue(((TextView) identify.findViewById(android.R.id.message)).getText().toString().contains(uid));
        identify.dismiss();

        bus.post(new InternalEvent(InternalEvent.TYPE_REMOTE_PUSH_OPEN_SETTINGS));
        assertEquals(SettingsActivity.class.getName(), Home.nextStarted(home).getComponent().getClassName());

        // Gives the shadow player a 3000 ms clip for the default ringtone, which the locate sound
        // plays.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(home, Settings.System.DEFAULT_RINGTONE_URI),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        AudioManager audio = home.getSystemService(AudioManager.class);
        // Volume is set to 3 so the test can see it raised to the maximum during the sound and put
        // back afterwards.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        bus.post(new InternalEvent(InternalEvent.TYPE_REMOTE_PUSH_LOCATE_WITH_SOUND));
        ShadowLooper.idleMainLooper();
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        Home.idleFor(20000);
        // After 20 s the music stream is back at the 3 it had before the locate event.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void h12_updateBannerShowsAPublishedNewerVersion() throws Exception {
        standIn.store("current/klversion.json", "{\"versioncode\":200,\"versionname\":\"1.7.0\"}");
        Device.prefs().edit().putBoolean("allow_user_install_updates", true).commit();
        // a device that has been up for a while: the drawer checks at most every 15 minutes
        ShadowSystemClock.advanceBy(Duration.ofMinutes(16));
        KioskActivity home = Home.start();
        TextView banner = home.findViewById(R.id.updateAvailable);
        // The check runs off the main thread, so await idles the looper until the banner turns
        // visible.
        Device.await(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Update available: 1.7.0 (200)", banner.getText().toString());
    }

    @Test
    public void h13_provisioningRegistrationBannerFollowsTheRegistration() throws Exception {
        KioskActivity home = Home.start();
        TextView banner = home.findViewById(R.id.registrationStatus);
        EventBus bus = EventBus.getDefault();

        bus.post(new InternalEvent(InternalEvent.TYPE_REMOTE_REGISTRATION_START_PROVISIONING));
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The start event shows the banner with the registering text.
        assertEquals(home.getString(R.string.registering_device), banner.getText().toString());

        bus.post(new InternalEvent(InternalEvent.TYPE_REMOTE_REGISTRATION_SUCCESS_PROVISIONING));
        assertEquals(home.getString(R.string.device_registered_successfully), banner.getText().toString());
        Home.idleFor(10000);
        // After success the banner stays 10 s with its success text and then is hidden.
        assertEquals(View.GONE, banner.getVisibility());

        for (int failure = 1; failure <= 5; failure++) {
            bus.post(new InternalEvent(InternalEvent.TYPE_REMOTE_REGISTRATION_FAIL_PROVISIONING));
            assertEquals(View.VISIBLE, banner.getVisibility());
            // Failures 1 to 4 keep the banner visible without the failure text; only the fifth
            // shows failed_to_register_device.
            assertEquals(failure == 5, banner.getText().toString().equals(home.getString(R.string.failed_to_register_device)));
        }
        banner.performClick();
        Dialog retry = ShadowDialog.getLatestDialog();
        // Tapping the banner after the fifth failure offers to retry registration in a dialog.
        assertTrue(((TextView) retry.findViewById(android.R.id.message)).getText().toString()
                .equals(home.getString(R.string.retry_registration)));
    }
}
