package com.velsarel.kiosklauncher;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import androidx.preference.PreferenceManager;

import com.velsarel.kiosklauncher.receiver.AdminReceiver;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

/** What the tests of every area share: the device around the app. */
public final class Device {
    public static final String OTHER_HOME_PACKAGE = "com.example.home";

    private Device() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    public static ComponentName admin() {
        return new ComponentName(app(), AdminReceiver.class);
    }

    /** The app is the device owner, as after provisioning. */
    public static void makeDeviceOwner() {
        ShadowDevicePolicyManager policy = shadowOf(app().getSystemService(DevicePolicyManager.class));
        policy.setActiveAdmin(admin());
        policy.setDeviceOwner(admin());
    }

    /** Installs an app with a launcher activity, as a device would have it. */
    public static ComponentName installApp(String packageName, String label) {
        return install(packageName, label, Intent.CATEGORY_LAUNCHER);
    }

    /** Another installed HOME app; it sorts before this package, so HOME resolves to it unless a preference says otherwise. */
    public static ComponentName installOtherLauncher() {
        return install(OTHER_HOME_PACKAGE, "Other Home", Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT);
    }

    private static ComponentName install(String packageName, String label, String... categories) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        pm.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        for (String category : categories) {
            filter.addCategory(category);
        }
        pm.addIntentFilterForActivity(main, filter);
        return main;
    }

    /** The alarm booked for the receiver or activity, or null. */
    public static ScheduledAlarm alarm(Class<?> target) {
        for (ScheduledAlarm alarm : shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            ComponentName component = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent().getComponent();
            if (component != null && component.getClassName().equals(target.getName())) {
                return alarm;
            }
        }
        return null;
    }

    /** Fires the alarm as the alarm manager would when it is due. */
    public static void fire(ScheduledAlarm alarm) {
        shadowOf(app().getSystemService(AlarmManager.class)).fireAlarm(alarm);
    }

    /**
     * Runs the main looper until the condition holds, at most 10 s, then once more: answers from the network and
     * other threads reach the app there.
     */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }
}
