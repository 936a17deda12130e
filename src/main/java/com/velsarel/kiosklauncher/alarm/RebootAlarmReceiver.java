/*
 * Handles the scheduled reboot alarm. It logs a REBOOT_DEVICE event and asks the device-owner
 * helper to reboot. It then cancels the current reboot alarm and schedules the next one through
 * the shared day-based scheduler, using the REBOOT kind.
 */
package com.velsarel.kiosklauncher.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velsarel.kiosklauncher.azure.model.DeviceEventSource;
import com.velsarel.kiosklauncher.azure.model.DeviceEventType;
import com.velsarel.kiosklauncher.service.ObjectBoxJobIntentService;
import com.velsarel.kiosklauncher.util.AppState;
import com.velsarel.kiosklauncher.util.DeviceOwner;

import timber.log.Timber;

public class RebootAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.d("Device Reboot Request");
        ObjectBoxJobIntentService.logEvent(context, DeviceEventType.REBOOT_DEVICE, DeviceEventSource.DEVICE);
        DeviceOwner.rebootDevice(context);

        AppState.cancelRebootAlarm(context);

        //Reschedule the alarm
        Timber.d("Scheduling Reboot Alarm (receiver)");
        // The REBOOT kind tells the shared scheduler which of its sleep, wake and reboot alarms to
        // set.
        AppState.scheduleSleepWakeRebootDay(context, AppState.REBOOT);
    }
}
