/*
 * From an alarm, when the launcher check preference is on and the device is provisioned, reclaims
 * the default-launcher role for this package if another package holds it, then brings its UI
 * forward.
 */
package com.velsarel.kiosklauncher.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velsarel.kiosklauncher.helper.PreferencesHelper;
import com.velsarel.kiosklauncher.util.AppState;
import com.velsarel.kiosklauncher.util.DeviceOwner;

import timber.log.Timber;

public class SetDefaultLauncherAlarmReceiver extends BroadcastReceiver {
    public SetDefaultLauncherAlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.d("Set default launcher request");

        if (PreferencesHelper.getInstance().defaultLauncherCheck()) {
            if (DeviceOwner.isDeviceProvisioned(context)) {
                if (!AppState.getDefaultLauncher(context).equals(context.getPackageName())) {
                    // The launcher is enabled before it is set as default, and the UI is launched
                    // only after the role is set.
                    AppState.checkLauncherEnabled(context);
                    DeviceOwner.setDefaultLauncher(context);
                    AppState.launchUIActivity(context);
                }
            }
        }
    }
}
