/*
 * Handles the scheduled wake-up alarm. A wake happens only if the screen is off and either the
 * always-wake preference is set or the device is charging; in that case it logs a WAKE_DEVICE
 * event and wakes the application. In every case it then cancels and reschedules the wake alarm
 * with the WAKE kind.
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
import com.velsarel.kiosklauncher.util.DeviceState;

import timber.log.Timber;

public class WakeUpAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.d("Device Wake-Up Request");

        // Any exception from the screen, preference or charging checks is swallowed, so the alarm
        // is still rescheduled below.
        try {
            if (!AppState.isScreenOn(context)) {
                // Example: with the screen off, always-wake disabled and the device on battery, no
                // wake happens and no event is logged.
                if (PreferencesHelper.getInstance().alwaysWakeDevice() ||
                        DeviceState.isCharging(context)) {

                    ObjectBoxJobIntentService.logEvent(context, DeviceEventType.WAKE_DEVICE, DeviceEventSource.DEVICE);
                    AppState.wakeupApplication(context, false);
                }
            } else {
                Timber.d("Screen already on, do not attempt wake");
            }
        } catch (Exception ex) {
        }

        AppState.cancelWakeUpAlarm(context);

        //Schedule the alarm again
        Timber.d("Scheduling Wake-Up Alarm (receiver)");
        AppState.scheduleSleepWakeRebootDay(context, AppState.WAKE);
    }
}
