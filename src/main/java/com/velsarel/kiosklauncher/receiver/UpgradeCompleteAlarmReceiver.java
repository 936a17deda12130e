/*
 * Fired by the alarm MyPackageReceiver schedules after an upgrade that started with the screen
 * off; it turns the screen off again.
 */
package com.velsarel.kiosklauncher.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velsarel.kiosklauncher.KioskLauncher;
import com.velsarel.kiosklauncher.util.DeviceOwner;

import timber.log.Timber;

public class UpgradeCompleteAlarmReceiver extends BroadcastReceiver {
    public UpgradeCompleteAlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.d("Upgrade Complete Request");
        // The static flag is set before the screen-off call.
        KioskLauncher.forceScreenOff = true;
        DeviceOwner.turnScreenOff(context);
    }
}
