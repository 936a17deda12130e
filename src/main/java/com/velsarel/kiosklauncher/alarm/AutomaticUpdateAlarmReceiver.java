/*
 * Handles the scheduled automatic-update alarm, but only on provisioned devices. It logs an
 * update-check event, asks the download service to check for an update, and schedules the next
 * check from the stored update time.
 */
package com.velsarel.kiosklauncher.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velsarel.kiosklauncher.azure.model.DeviceEventSource;
import com.velsarel.kiosklauncher.azure.model.DeviceEventType;
import com.velsarel.kiosklauncher.helper.PreferencesHelper;
import com.velsarel.kiosklauncher.service.DownloadJobIntentService;
import com.velsarel.kiosklauncher.service.ObjectBoxJobIntentService;
import com.velsarel.kiosklauncher.util.AppState;
import com.velsarel.kiosklauncher.util.DeviceOwner;

import timber.log.Timber;

public class AutomaticUpdateAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // On a device that is not provisioned, this method does nothing, including the reschedule,
        // so this receiver sets up no further update alarm.
        if (DeviceOwner.isDeviceProvisioned(context)) {
            Timber.d("Automatic Update Request");
            ObjectBoxJobIntentService.logEvent(context, DeviceEventType.AUTOMATIC_UPDATE_CHECK, DeviceEventSource.DEVICE);
            DownloadJobIntentService.checkForUpdate(context);

            //Reschedule the alarm
            Timber.d("Scheduling Automatic Update Alarm (receiver)");
            AppState.scheduleAutomaticUpdate(PreferencesHelper.getInstance().getAutomaticUpdateTime(), context);
        }
    }
}
