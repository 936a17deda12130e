/*
 * Reacts to package broadcasts. After this app is replaced it reports the completed installation,
 * brings the UI back and, on a provisioned device, reclaims the default launcher. When an upgrade
 * started with the screen off, it schedules UpgradeCompleteAlarmReceiver to turn the screen back
 * off. After a package removal it polls the server if the device is remotely registered.
 */
package com.velsarel.kiosklauncher.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velsarel.kiosklauncher.helper.PreferencesHelper;
import com.velsarel.kiosklauncher.service.PollingJobIntentService;
import com.velsarel.kiosklauncher.service.ReportHistoryJobIntentService;
import com.velsarel.kiosklauncher.util.AppState;
import com.velsarel.kiosklauncher.util.DeviceOwner;

import java.util.Calendar;

import timber.log.Timber;

public class MyPackageReceiver extends BroadcastReceiver {
    public MyPackageReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
        PreferencesHelper instance = PreferencesHelper.getInstance();

        if (intent != null) {
            if (intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
                Timber.d("MY_PACKAGE_REPLACED");

                // The installation-complete report is queued before the UI starts.
                ReportHistoryJobIntentService.enqueueWork(context, ReportHistoryJobIntentService.INSTALLATION_COMPLETE, 194);

                AppState.launchUIActivity(context);

                if (DeviceOwner.isDeviceProvisioned(context))
                    DeviceOwner.setDefaultLauncher(context);

                // The screen-on state read here is the one PushReceiver stored before it began the
                // download.
                if (DeviceOwner.isDeviceProvisioned(context)
                        && !instance.wasScreenOnPriorToUpgrade()
                        && instance.upgradeRequested()) {
                    // Turn the screen back off shortly after an upgrade that started with it off
                    AppState.scheduleAlarm(context, AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() + 5000L, PendingIntent.getBroadcast(context, 100, new Intent(context, UpgradeCompleteAlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                }
            } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
                if (PreferencesHelper.getInstance().isRemotelyRegistered()) {
                    PollingJobIntentService.startPoll(context, new Intent(context, PollingJobIntentService.class));
                }
            }
        }
    }
}
