package com.velsarel.kiosklauncher;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import androidx.preference.PreferenceManager;

import com.velsarel.kiosklauncher.receiver.AdminReceiver;

import java.util.Calendar;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPackageManager;

/** Shared set-up for the tests of alarms, boot, provisioning and leaving the kiosk. */
final class SystemTestSupport {
    static final String OTHER_HOME_PACKAGE = "com.example.home";

    private SystemTestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences.Editor settings() {
        return PreferenceManager.getDefaultSharedPreferences(app()).edit();
    }

    static ComponentName admin() {
        return new ComponentName(app(), AdminReceiver.class);
    }

    static ComponentName kiosk() {
        return new ComponentName(app(), KioskActivity.class);
    }

    static DevicePolicyManager dpm() {
        return (DevicePolicyManager) app().getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    static AlarmManager alarmManager() {
        return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
    }

    static void makeDeviceOwner() {
        shadowOf(dpm()).setActiveAdmin(admin());
        shadowOf(dpm()).setDeviceOwner(admin());
    }

    // Another installed HOME app; it sorts before this package, so HOME resolves to it unless a preference says otherwise
    static ComponentName installOtherLauncher() {
        ComponentName home = new ComponentName(OTHER_HOME_PACKAGE, OTHER_HOME_PACKAGE + ".Home");
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = OTHER_HOME_PACKAGE;
        pm.installPackage(info);
        pm.addActivityIfNotPresent(home);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(home, filter);
        return home;
    }

    static ScheduledAlarm alarmFor(Class<?> receiver) {
        for (ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
            ComponentName target = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent().getComponent();
            if (target != null && target.getClassName().equals(receiver.getName())) {
                return alarm;
            }
        }
        return null;
    }

    static int today() {
        return Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
    }

    static int tomorrow() {
        return today() % 7 + 1;
    }

    // The settings key suffix of a Calendar weekday, e.g. "monday"
    static String day(int weekday) {
        return new String[]{"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"}[weekday - 1];
    }

    // The first moment after now at hour:minute, on the given weekday (0 = any day), found day by day
    static long next(int weekday, int hour, int minute) {
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        while (time.getTimeInMillis() <= System.currentTimeMillis()
                || (weekday != 0 && time.get(Calendar.DAY_OF_WEEK) != weekday)) {
            time.add(Calendar.DAY_OF_MONTH, 1);
        }
        return time.getTimeInMillis();
    }
}
