/*
 * Robolectric tests of the kiosk's scheduled work. AppState turns settings in the shared
 * preferences into AlarmManager bookings; firing a booked alarm is then checked for both its
 * effect and the next booking it leaves behind. A third test covers how the boot broadcast and the
 * periodic launcher-check alarm make this app the default home app again. The ProcessReset rule is
 * applied around each test.
 */
package com.velsarel.kiosklauncher;

import static com.velsarel.kiosklauncher.Device.admin;
import static com.velsarel.kiosklauncher.Device.alarm;
import static com.velsarel.kiosklauncher.Device.app;
import static com.velsarel.kiosklauncher.Device.fire;
import static com.velsarel.kiosklauncher.Device.installOtherLauncher;
import static com.velsarel.kiosklauncher.Device.makeDeviceOwner;
import static com.velsarel.kiosklauncher.Device.prefs;
import static com.velsarel.kiosklauncher.SystemTestSupport.alarmManager;
import static com.velsarel.kiosklauncher.SystemTestSupport.day;
import static com.velsarel.kiosklauncher.SystemTestSupport.dpm;
import static com.velsarel.kiosklauncher.SystemTestSupport.kiosk;
import static com.velsarel.kiosklauncher.SystemTestSupport.next;
import static com.velsarel.kiosklauncher.SystemTestSupport.today;
import static com.velsarel.kiosklauncher.SystemTestSupport.tomorrow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;

import com.velsarel.kiosklauncher.alarm.AppRestartAlarmReceiver;
import com.velsarel.kiosklauncher.alarm.AutomaticUpdateAlarmReceiver;
import com.velsarel.kiosklauncher.alarm.RebootAlarmReceiver;
import com.velsarel.kiosklauncher.alarm.SleepAlarmReceiver;
import com.velsarel.kiosklauncher.alarm.WakeUpAlarmReceiver;
import com.velsarel.kiosklauncher.receiver.AutomaticConfigPollingAlarmReceiver;
import com.velsarel.kiosklauncher.receiver.BootReceiver;
import com.velsarel.kiosklauncher.receiver.PollingAlarmReceiver;
import com.velsarel.kiosklauncher.receiver.SetDefaultLauncherAlarmReceiver;
import com.velsarel.kiosklauncher.util.AppState;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
    @Rule
    public final ProcessReset processReset = new ProcessReset();

    @Test
    public void scheduledJobsAreBookedAndEachAlarmDoesItsWorkAndBooksTheNext() {
        // The device admin is registered first, so the sleep alarm's lock later runs with an
        // active admin.
        shadowOf(dpm()).setActiveAdmin(admin());
        // Only today's sleep time, the restart time and the config URL are set, so the wake-up,
        // reboot and update alarms must stay unbooked.
        prefs().edit().putString("device_sleep_time_" + day(today()), "00:00")
                .putString("app_restart_time", "00:00")
                .putString("automatic_config_url", "http://localhost:8765/config.json")
                .commit();

        AppState.scheduleAlarms(app());
        AppState.setupAutomaticConfigPolling(app());

        // The sleep time is keyed by weekday, so its expected trigger is next(today(), 0, 0); the
        // restart setting has no day and is compared with next(0, 0, 0).
        ScheduledAlarm sleep = alarm(SleepAlarmReceiver.class);
        assertEquals(AlarmManager.RTC_WAKEUP, sleep.type);
        assertEquals(next(today(), 0, 0), sleep.triggerAtTime);
        ScheduledAlarm restart = alarm(AppRestartAlarmReceiver.class);
        assertEquals(next(0, 0, 0), restart.triggerAtTime);
        assertNull(alarm(WakeUpAlarmReceiver.class));
        assertNull(alarm(RebootAlarmReceiver.class));
        assertNull(alarm(AutomaticUpdateAlarmReceiver.class));
        // Both polling receivers repeat every 15 minutes; the config poll comes from the
        // setupAutomaticConfigPolling call above.
        assertEquals(TimeUnit.MINUTES.toMillis(15), alarm(PollingAlarmReceiver.class).interval);
        assertEquals(TimeUnit.MINUTES.toMillis(15), alarm(AutomaticConfigPollingAlarmReceiver.class).interval);
        // booked at application start
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm(SetDefaultLauncherAlarmReceiver.class).interval);

        // Firing the sleep alarm must lock the device, set KioskLauncher.forceScreenOff and book
        // the same weekday time again.
        fire(sleep);
        ShadowLooper.idleMainLooper();
        KeyguardManager keyguard = (KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE);
        assertTrue(keyguard.isDeviceLocked());
        assertTrue(KioskLauncher.forceScreenOff);
        assertEquals(next(today(), 0, 0), alarm(SleepAlarmReceiver.class).triggerAtTime);

        // The restart alarm kills this process within a second of main-looper time and leaves an
        // activity alarm that brings the kiosk back.
        fire(restart);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        Intent relaunch = null;
        // The last scheduled alarm whose PendingIntent starts an activity is taken as the
        // relaunch. If none exists, relaunch stays null and the next assertion fails with an
        // exception.
        for (ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).isActivityIntent()) {
                relaunch = shadowOf(alarm.operation).getSavedIntent();
            }
        }
        assertEquals(kiosk(), relaunch.getComponent());
        assertEquals(next(0, 0, 0), alarm(AppRestartAlarmReceiver.class).triggerAtTime);
    }

    @Test
    public void eachAlarmGoesToTheNextTimeItsSettingGivesAndAnEmptySettingBooksNothing() {
        // Tomorrow's sleep value "7" has no minutes part, but today's 23:59 comes first anyway, so
        // the expected sleep trigger does not depend on how "7" is read.
        prefs().edit().putString("device_wake_time_" + day(today()), "00:00")
                .putString("device_wake_time_" + day(tomorrow()), "12:00")
                .putString("device_sleep_time_" + day(today()), "23:59")
                .putString("device_sleep_time_" + day(tomorrow()), "7")
                .putString("app_restart_time", "23:59")
                .putString("automatic_update_time", "00:00")
                .commit();

        AppState.scheduleAlarms(app());

        // today's 00:00 has passed and counts for next week, so tomorrow's time comes first
        assertEquals(next(tomorrow(), 12, 0), alarm(WakeUpAlarmReceiver.class).triggerAtTime);
        assertEquals(next(today(), 23, 59), alarm(SleepAlarmReceiver.class).triggerAtTime);
        assertNull(alarm(RebootAlarmReceiver.class));
        assertEquals(next(0, 23, 59), alarm(AppRestartAlarmReceiver.class).triggerAtTime);
        // Restart and update are day-less, so 23:59 and 00:00 are checked against next(0, ...).
        // With no reboot setting there is no reboot alarm.
        assertEquals(next(0, 0, 0), alarm(AutomaticUpdateAlarmReceiver.class).triggerAtTime);

        // An empty string and a removed key must both leave no booking, and calling the single
        // setters again must cancel the alarms booked earlier.
        prefs().edit().putString("device_wake_time_" + day(today()), "")
                .remove("device_wake_time_" + day(tomorrow()))
                .putString("app_restart_time", "")
                .commit();
        AppState.setWakeUpAlarmDay(app());
        AppState.setAppRestartAlarm(app());

        assertNull(alarm(WakeUpAlarmReceiver.class));
        assertNull(alarm(AppRestartAlarmReceiver.class));
    }

    @Test
    public void bootAndTheLauncherCheckMakeTheKioskTheHomeAppAgain() {
        // The app is made device owner, another home app is installed and the kiosk activity is
        // disabled, so boot must re-enable the kiosk and win over the other home app.
        makeDeviceOwner();
        installOtherLauncher();
        PackageManager pm = app().getPackageManager();
        pm.setComponentEnabledSetting(kiosk(), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        // The broadcast is sent explicitly to BootReceiver; idling the main looper lets its work
        // finish before the checks.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app(), BootReceiver.class));
        ShadowLooper.idleMainLooper();

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(kiosk()));
        assertEquals(app().getPackageName(), AppState.getDefaultLauncher(app()));
        // Besides re-enabling the component and setting the default launcher, boot starts a HOME
        // intent to bring up the home screen.
        assertTrue(shadowOf(app()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        // the default was lost again: the periodic launcher check restores it and brings up the kiosk
        dpm().clearPackagePersistentPreferredActivities(admin(), app().getPackageName());
        fire(alarm(SetDefaultLauncherAlarmReceiver.class));
        ShadowLooper.idleMainLooper();

        assertEquals(app().getPackageName(), AppState.getDefaultLauncher(app()));
        assertEquals(kiosk(), shadowOf(app()).getNextStartedActivity().getComponent());
    }
}
