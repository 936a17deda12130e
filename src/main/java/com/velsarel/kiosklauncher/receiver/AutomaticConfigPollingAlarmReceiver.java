/*
 * Turns an alarm into a configuration poll run without the force flag, which matches how
 * PushReceiver handles PUSH_DOWNLOAD_CONFIGURATION.
 */
package com.velsarel.kiosklauncher.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velsarel.kiosklauncher.helper.PreferencesHelper;
import com.velsarel.kiosklauncher.service.AutomaticConfigPollingIntentService;

import timber.log.Timber;

public class AutomaticConfigPollingAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            PreferencesHelper.getInstance();
            Timber.d("AutomaticConfigPollingAlarmReceiver, Receive");
            // Any exception thrown while starting the poll is logged, so the alarm broadcast never
            // crashes the process.
            AutomaticConfigPollingIntentService.startPoll(context, new Intent(context, AutomaticConfigPollingIntentService.class), false);
        } catch (Exception e) {
            Timber.e(e);
        }
    }
}
