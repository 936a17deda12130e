/*
 * Drives the wake-up alarm by broadcasting straight to WakeUpAlarmReceiver and idling the main
 * looper, then checks what follows on the power manager, the screen-off flag, the kiosk component
 * and the next booked alarm. The first test follows the whole chain: the receiver holds a wake
 * lock and starts WakeUpActivity, whose window asks to turn the screen on and which, after a
 * delay, starts the kiosk and finishes. The second test shows when the receiver starts that
 * activity at all, and that it books the next wake alarm from tomorrow's wake time either way.
 */
package com.velsarel.kiosklauncher;

import static com.velsarel.kiosklauncher.Device.alarm;
import static com.velsarel.kiosklauncher.Device.app;
import static com.velsarel.kiosklauncher.Device.prefs;
import static com.velsarel.kiosklauncher.SystemTestSupport.day;
import static com.velsarel.kiosklauncher.SystemTestSupport.kiosk;
import static com.velsarel.kiosklauncher.SystemTestSupport.next;
import static com.velsarel.kiosklauncher.SystemTestSupport.tomorrow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.view.WindowManager;

import com.velsarel.kiosklauncher.alarm.WakeUpAlarmReceiver;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class WakeUpTest {
    @Rule
    public final ProcessReset processReset = new ProcessReset();

    /**
     * An explicit intent reaches only WakeUpAlarmReceiver, and idling the main looper runs its
     * onReceive and anything it posts before the caller asserts.
     */
    private void wakeAlarm() {
        app().sendBroadcast(new Intent(app(), WakeUpAlarmReceiver.class));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void wakeAlarmTurnsTheScreenOnAndReturnsToTheKiosk() {
        // Sets up a sleeping device: the screen is not interactive, always_wake_device makes the
        // wake independent of charging, and forceScreenOff and the disabled kiosk component are
        // set so the test can see both undone.
        PowerManager power = (PowerManager) app().getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIsInteractive(false);
        prefs().edit().putBoolean("always_wake_device", true).commit();
        KioskLauncher.forceScreenOff = true;
        app().getPackageManager().setComponentEnabledSetting(kiosk(),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        wakeAlarm();

        // The receiver's wake lock is still held after it returns, so the device stays awake until
        // the activity takes over.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(false, KioskLauncher.forceScreenOff);
        // Robolectric records the start instead of launching, so the test builds the activity
        // itself from the recorded intent, keeping any extras the receiver added.
        Intent wake = shadowOf(app()).getNextStartedActivity();
        assertEquals(WakeUpActivity.class.getName(), wake.getComponent().getClassName());

        WakeUpActivity activity = Robolectric.buildActivity(WakeUpActivity.class, wake).setup().get();
        int flags = activity.getWindow().getAttributes().flags;
        // A non-zero result of the mask means the window carries FLAG_TURN_SCREEN_ON.
        assertNotEquals(0, flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app().getPackageManager().getComponentEnabledSetting(kiosk()));

        // Moves the main looper's clock forward 1500 ms, which runs the activity's delayed return
        // to the kiosk.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(kiosk(), back.getComponent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wakeAlarmWakesOnlyWhenAlwaysWakeIsSetOrTheDeviceIsChargingAndAlwaysBooksTheNext() {
        // Only tomorrow has a wake time, so each booking must land on it; if tomorrow is Tuesday
        // (Calendar value 3), day() gives the key device_wake_time_tuesday.
        prefs().edit().putString("device_wake_time_" + day(tomorrow()), "06:00").commit();
        PowerManager power = (PowerManager) app().getSystemService(Context.POWER_SERVICE);

        // screen already on
        shadowOf(power).setIsInteractive(true);
        // With the screen already on, nothing is started, yet the alarm is still booked again.
        wakeAlarm();
        assertNull(shadowOf(app()).getNextStartedActivity());
        // next(tomorrow(), 6, 0) walks forward day by day to the first 06:00 after now that falls
        // on tomorrow's weekday, which is tomorrow at 06:00.
        assertEquals(next(tomorrow(), 6, 0), alarm(WakeUpAlarmReceiver.class).triggerAtTime);

        // screen off, on battery
        shadowOf(power).setIsInteractive(false);
        // A sticky broadcast keeps the battery status around for later readers; always_wake_device
        // is unset here, so discharging alone must not wake the device.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        wakeAlarm();
        assertNull(shadowOf(app()).getNextStartedActivity());

        // screen off, charging
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        // The same screen-off state while charging is enough to start WakeUpActivity.
        wakeAlarm();
        assertEquals(WakeUpActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(next(tomorrow(), 6, 0), alarm(WakeUpAlarmReceiver.class).triggerAtTime);
    }
}
