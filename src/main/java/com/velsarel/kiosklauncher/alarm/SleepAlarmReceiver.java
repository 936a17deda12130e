/*
 * Handles the scheduled sleep alarm. It logs a DEVICE_SLEEP event and turns the screen off through
 * AppState. It then cancels this alarm and schedules the next sleep through the shared day-based
 * scheduler, using the SLEEP kind.
 */
package com.velsarel.kiosklauncher.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velsarel.kiosklauncher.azure.model.DeviceEventSource;
import com.velsarel.kiosklauncher.azure.model.DeviceEventType;
import com.velsarel.kiosklauncher.service.ObjectBoxJobIntentService;
import com.velsarel.kiosklauncher.util.AppState;

import timber.log.Timber;

public class SleepAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.d("Device Sleep Request");
        ObjectBoxJobIntentService.logEvent(context, DeviceEventType.DEVICE_SLEEP, DeviceEventSource.DEVICE);
        AppState.turnScreenOff(context);

        AppState.cancelSleepAlarm(context);

        //Schedule the alarm
        Timber.d("Scheduling Sleep Alarm (receiver)");
        // This follows the same cancel-then-schedule order as the wake and reboot receivers.
        AppState.scheduleSleepWakeRebootDay(context, AppState.SLEEP);
    }
}
