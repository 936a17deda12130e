/*
 * On boot, puts this package back as the default launcher of a provisioned device when another
 * package holds that role, and starts it; nothing happens on ChromeOS.
 */
package com.velsarel.kiosklauncher.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velsarel.kiosklauncher.util.AppState;
import com.velsarel.kiosklauncher.util.DeviceOwner;
import com.velsarel.kiosklauncher.util.Misc;

import timber.log.Timber;

public class BootReceiver extends BroadcastReceiver {
    public BootReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Misc.isRunningChromeOS()) {
            if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
                Timber.d("Boot completed");
                if (DeviceOwner.isDeviceProvisioned(context)) {
                    // Enabling the launcher is checked before the comparison, so a launcher that
                    // was disabled is switched back on even when the default is already correct.
                    AppState.checkLauncherEnabled(context);
                    if (!AppState.getDefaultLauncher(context).equals(context.getPackageName())) {
                        DeviceOwner.setDefaultLauncher(context);
                        DeviceOwner.startDefaultLauncher(context);
                    }
                }
            }
        }
    }
}
