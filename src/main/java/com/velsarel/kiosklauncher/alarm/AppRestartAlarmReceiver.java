/*
 * Handles the scheduled app-restart alarm. It records an APP_RESTART event through the
 * event-logging service, restarts the application, and then schedules the next restart from the
 * stored restart time, so each firing sets up the following one.
 */
package com.velsarel.kiosklauncher.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velsarel.kiosklauncher.azure.model.DeviceEventSource;
import com.velsarel.kiosklauncher.azure.model.DeviceEventType;
import com.velsarel.kiosklauncher.helper.PreferencesHelper;
import com.velsarel.kiosklauncher.service.ObjectBoxJobIntentService;
import com.velsarel.kiosklauncher.util.AppState;

import timber.log.Timber;

public class AppRestartAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PreferencesHelper prefsHelper = PreferencesHelper.getInstance();
        Timber.d("App Restart Request");
        ObjectBoxJobIntentService.logEvent(context, DeviceEventType.APP_RESTART, DeviceEventSource.DEVICE);
        AppState.restartApplication(context);

        //Reschedule the alarm
        Timber.d("Scheduling Restart App Alarm (receiver)");
        // The restart time is read from preferences again at this point, so a changed restart time
        // applies from the next alarm onward.
        AppState.scheduleAppRestart(prefsHelper.getAppRestartTime(), context);
    }
}
