package com.velsarel.kiosklauncher.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;

import com.velsarel.kiosklauncher.KioskActivity;
import com.velsarel.kiosklauncher.KioskLauncher;
import com.velsarel.kiosklauncher.WakeUpActivity;
import com.velsarel.kiosklauncher.alarm.AppRestartAlarmReceiver;
import com.velsarel.kiosklauncher.alarm.AutomaticUpdateAlarmReceiver;
import com.velsarel.kiosklauncher.alarm.RebootAlarmReceiver;
import com.velsarel.kiosklauncher.alarm.SleepAlarmReceiver;
import com.velsarel.kiosklauncher.alarm.WakeUpAlarmReceiver;
import com.velsarel.kiosklauncher.helper.PreferencesHelper;
import com.velsarel.kiosklauncher.receiver.AutomaticConfigPollingAlarmReceiver;
import com.velsarel.kiosklauncher.receiver.PollingAlarmReceiver;
import com.velsarel.kiosklauncher.receiver.SetDefaultLauncherAlarmReceiver;
import com.velsarel.kiosklauncher.service.PollingJobIntentService;
import com.velsarel.kiosklauncher.ui.TempHome;

import java.util.Calendar;

import timber.log.Timber;

/**
 * Launcher state, screen control, restarts and the alarms behind the scheduled jobs.
 */
public class AppState {

    // Types of the weekly schedules
    public static final int WAKE = 1;
    public static final int SLEEP = 2;
    public static final int REBOOT = 3;

    private static final long LAUNCHER_CHECK_INTERVAL = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
    private static final long HEARTBEAT_INTERVAL = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
    private static final int RESTART_DELAY = 2000;
    // The process ends this long after a restart was booked, so the caller can finish first
    private static final long KILL_DELAY = 500;
    private static final long WAKE_LOCK_TIMEOUT = 3000;

    /**
     * Package of the activity HOME resolves to: "android" while the user has not chosen a
     * default, "" when nothing resolves. Never null.
     */
    public static String getDefaultLauncher(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfo != null && resolveInfo.activityInfo != null && resolveInfo.activityInfo.packageName != null) {
                return resolveInfo.activityInfo.packageName;
            }
        } catch (Exception e) {
            Timber.d(e);
        }
        return "";
    }

    // Re-enables the kiosk HOME activity if a launcher reset left it disabled
    public static void checkLauncherEnabled(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            ComponentName kioskComponent = new ComponentName(context, KioskActivity.class);
            if (pm.getComponentEnabledSetting(kioskComponent) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                pm.setComponentEnabledSetting(kioskComponent, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                Timber.d("Launcher component re-enabled");
            }
        } catch (Exception e) {
            Timber.d(e);
        }
    }

    public static void setupScheduledLauncherCheck(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + LAUNCHER_CHECK_INTERVAL, LAUNCHER_CHECK_INTERVAL,
                getAlarmIntent(context, SetDefaultLauncherAlarmReceiver.class));
    }

    /**
     * Enables the temporary HOME activity for the moment HOME is started, so the system drops the
     * remembered default launcher and asks again.
     */
    public static void clearDefaultLauncherWithTempLauncher(Context context) {
        PackageManager pm = context.getPackageManager();
        ComponentName tempHome = new ComponentName(context, TempHome.class);
        pm.setComponentEnabledSetting(tempHome, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        DeviceOwner.startDefaultLauncher(context);
        pm.setComponentEnabledSetting(tempHome, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    // Books every scheduled job: weekly wake, sleep and reboot, daily restart and update, heartbeat
    public static void scheduleAlarms(Context context) {
        PreferencesHelper prefs = PreferencesHelper.getInstance();

        scheduleSleepWakeRebootDay(context, WAKE);
        scheduleSleepWakeRebootDay(context, SLEEP);
        scheduleSleepWakeRebootDay(context, REBOOT);
        scheduleAppRestart(prefs.getAppRestartTime(), context);
        scheduleAutomaticUpdate(prefs.getAutomaticUpdateTime(), context);
        schedulePolling(context);
    }

    /**
     * Books the next of the weekly times of the given type. Each weekday's time lies in the current
     * week; one at or before now counts for next week. With no day set, nothing is booked.
     */
    public static void scheduleSleepWakeRebootDay(Context context, int type) {
        PreferencesHelper prefs = PreferencesHelper.getInstance();
        long now = System.currentTimeMillis();
        Calendar next = null;

        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            Calendar time = prefs.getSleepWakeRebootTimeDay(type, day);
            if (time == null) {
                continue;
            }
            time.set(Calendar.MILLISECOND, 0);
            if (time.getTimeInMillis() <= now) {
                time.add(Calendar.WEEK_OF_YEAR, 1);
            }
            if (next == null || time.before(next)) {
                next = time;
            }
        }

        PendingIntent alarmIntent = getAlarmIntent(context, getSleepWakeRebootReceiver(type));
        if (next == null) {
            cancelAlarm(context, alarmIntent);
            return;
        }

        Timber.d("Alarm type %d booked for %s", type, next.getTime());
        scheduleAlarm(context, AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), alarmIntent);
    }

    public static void setWakeUpAlarmDay(Context context) {
        cancelWakeUpAlarm(context);
        scheduleSleepWakeRebootDay(context, WAKE);
    }

    public static void setSleepAlarmDay(Context context) {
        cancelSleepAlarm(context);
        scheduleSleepWakeRebootDay(context, SLEEP);
    }

    public static void setRebootAlarmDay(Context context) {
        cancelRebootAlarm(context);
        scheduleSleepWakeRebootDay(context, REBOOT);
    }

    public static void cancelWakeUpAlarm(Context context) {
        cancelAlarm(context, getAlarmIntent(context, WakeUpAlarmReceiver.class));
    }

    public static void cancelSleepAlarm(Context context) {
        cancelAlarm(context, getAlarmIntent(context, SleepAlarmReceiver.class));
    }

    public static void cancelRebootAlarm(Context context) {
        cancelAlarm(context, getAlarmIntent(context, RebootAlarmReceiver.class));
    }

    // time is today at the restart time, or null when no restart is set
    public static void scheduleAppRestart(Calendar time, Context context) {
        scheduleDaily(context, time, AppRestartAlarmReceiver.class);
    }

    public static void setAppRestartAlarm(Context context) {
        scheduleAppRestart(PreferencesHelper.getInstance().getAppRestartTime(), context);
    }

    // time is today at the update time, or null when no automatic update is set
    public static void scheduleAutomaticUpdate(Calendar time, Context context) {
        scheduleDaily(context, time, AutomaticUpdateAlarmReceiver.class);
    }

    public static void setAutomaticUpdateAlarm(Context context) {
        scheduleAutomaticUpdate(PreferencesHelper.getInstance().getAutomaticUpdateTime(), context);
    }

    /**
     * Exact alarm that also fires in doze. Where exact alarms are not permitted (Android 12 and
     * up), an inexact one is booked instead.
     */
    public static void scheduleAlarm(Context context, int alarmType, long triggerAtMillis, PendingIntent pendingIntent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.setAndAllowWhileIdle(alarmType, triggerAtMillis, pendingIntent);
        } else {
            alarmManager.setExactAndAllowWhileIdle(alarmType, triggerAtMillis, pendingIntent);
        }
    }

    // Downloads the configuration every automatic_config_download_frequency minutes while enabled
    public static void setupAutomaticConfigPolling(Context context) {
        PreferencesHelper prefs = PreferencesHelper.getInstance();
        PendingIntent alarmIntent = getAlarmIntent(context, AutomaticConfigPollingAlarmReceiver.class);

        if (prefs.automaticConfigEnabled()) {
            long interval = prefs.getAutomaticConfigDownloadFrequency() * 60000L;
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + interval, interval, alarmIntent);
        } else {
            cancelAlarm(context, alarmIntent);
        }
    }

    // Sends a heartbeat now
    public static void beginInstantPolling(Context context) {
        PollingJobIntentService.startPoll(context, new Intent(context, PollingJobIntentService.class));
    }

    // Periodic heartbeat
    private static void schedulePolling(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + HEARTBEAT_INTERVAL, HEARTBEAT_INTERVAL,
                getAlarmIntent(context, PollingAlarmReceiver.class));
    }

    // Books the receiver for time, moved to tomorrow if it is not after now; null cancels it
    private static void scheduleDaily(Context context, Calendar time, Class<?> receiver) {
        PendingIntent alarmIntent = getAlarmIntent(context, receiver);
        if (time == null) {
            cancelAlarm(context, alarmIntent);
            return;
        }

        Calendar next = (Calendar) time.clone();
        next.set(Calendar.MILLISECOND, 0);
        if (next.getTimeInMillis() <= System.currentTimeMillis()) {
            next.add(Calendar.DAY_OF_YEAR, 1);
        }

        Timber.d("%s booked for %s", receiver.getSimpleName(), next.getTime());
        scheduleAlarm(context, AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), alarmIntent);
    }

    private static Class<?> getSleepWakeRebootReceiver(int type) {
        if (type == WAKE)
            return WakeUpAlarmReceiver.class;
        if (type == SLEEP)
            return SleepAlarmReceiver.class;
        else
            return RebootAlarmReceiver.class;
    }

    // One PendingIntent per receiver, so booking again replaces the pending alarm
    private static PendingIntent getAlarmIntent(Context context, Class<?> receiver) {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, receiver),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static void cancelAlarm(Context context, PendingIntent pendingIntent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    public static boolean isScreenOn(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isInteractive();
    }

    public static void turnScreenOff(Context context) {
        // Keeps KioskActivity from switching the screen back on
        KioskLauncher.forceScreenOff = true;
        DeviceOwner.turnScreenOff(context);
    }

    /**
     * Turns the screen on and brings up WakeUpActivity, which hands over to KioskActivity. With
     * restart set, the app is then restarted as well.
     */
    public static void wakeupApplication(Context context, boolean restart) {
        KioskLauncher.forceScreenOff = false;

        try {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "kiosklauncher:wakeup");
            wakeLock.acquire(WAKE_LOCK_TIMEOUT);
        } catch (Exception e) {
            Timber.d(e);
        }

        Intent intent = new Intent(context, WakeUpActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        if (restart) {
            restartApplication(context);
        }
    }

    public static void restartApplication(Context context) {
        restartApplication(context, RESTART_DELAY);
    }

    /**
     * Books KioskActivity to start after delay milliseconds, then ends the process. The end is
     * posted, so the caller's remaining work on this thread still runs.
     */
    public static void restartApplication(Context context, int delay) {
        Timber.d("Restarting application");
        Intent intent = new Intent(context, KioskActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        scheduleAlarm(context, AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pendingIntent);

        new Handler(Looper.getMainLooper()).postDelayed(() -> Process.killProcess(Process.myPid()), KILL_DELAY);
    }

    // Brings the kiosk to the front
    public static void launchUIActivity(Context context) {
        Intent intent = new Intent(context, KioskActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openWiFiSettings(Context context) {
        openSettings(context, Settings.ACTION_WIFI_SETTINGS);
    }

    public static void openDateTimeSettings(Context context) {
        openSettings(context, Settings.ACTION_DATE_SETTINGS);
    }

    // Starts a system settings screen after allowing its package in lock task mode
    private static void openSettings(Context context, String action) {
        try {
            Intent intent = new Intent(action);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            DeviceOwner.handleLockTaskPermitForIntent(context, intent);
            context.startActivity(intent);
        } catch (Exception e) {
            Timber.d(e);
        }
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
