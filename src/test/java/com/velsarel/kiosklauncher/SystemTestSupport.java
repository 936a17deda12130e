package com.velsarel.kiosklauncher;

import static com.velsarel.kiosklauncher.Device.app;

import android.app.AlarmManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.Calendar;

/** Shared set-up for the tests of alarms, boot, provisioning and leaving the kiosk. */
final class SystemTestSupport {

    private SystemTestSupport() {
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
