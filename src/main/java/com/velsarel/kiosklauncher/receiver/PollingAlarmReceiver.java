/*
 * Runs the periodic server poll from an alarm. For a remotely registered device it also resends
 * the FCM token until preferences record that the server has received it.
 */
package com.velsarel.kiosklauncher.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velsarel.kiosklauncher.azure.RemoteCommunication;
import com.velsarel.kiosklauncher.helper.PreferencesHelper;
import com.velsarel.kiosklauncher.service.PollingJobIntentService;

import timber.log.Timber;

public class PollingAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            PollingJobIntentService.startPoll(context, new Intent(context, PollingJobIntentService.class));
            Timber.d("PollingAlarmReceiver, Receive");

            if (PreferencesHelper.getInstance().isRemotelyRegistered()) {
                if (!PreferencesHelper.getInstance().sentFCMTokenToServer())
                {
                    // The token is re-sent on every alarm until sentFCMTokenToServer reports true.
                    RemoteCommunication.sendFCMToken(null);
                }
            }
        } catch (Exception e) {
            Timber.e(e);
        }
    }
}
