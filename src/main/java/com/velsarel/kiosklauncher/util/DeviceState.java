/*
 * Reads battery state by registering a null receiver, which returns the last sticky
 * ACTION_BATTERY_CHANGED intent without subscribing to later ones. Both public methods go through
 * getBatteryIntent and share the status rule in the private isCharging.
 */
package com.velsarel.kiosklauncher.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;

import timber.log.Timber;

/**
 * Battery state read from the sticky ACTION_BATTERY_CHANGED broadcast.
 */
public class DeviceState {

    public static boolean isCharging(Context context) {
        Intent battery = getBatteryIntent(context);
        return battery != null && isCharging(battery);
    }

    /**
     * "batteryLevel" is the level in percent as integer text, "charging" is "true" or "false".
     * Returns null when the battery state is unavailable.
     */
    public static Bundle GetBatteryInfo(Context context) {
        Intent battery = getBatteryIntent(context);
        if (battery == null) {
            return null;
        }

        // A missing extra reads as -1, and a scale of zero would divide by zero, so both cases
        // give null instead of a bogus percentage.
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) {
            return null;
        }

        Bundle info = new Bundle();
        // For level 37 and scale 50: 37 * 100f / 50 = 74.0, which rounds to 74 and is stored as
        // "74".
        info.putString("batteryLevel", String.valueOf(Math.round(level * 100f / scale)));
        info.putString("charging", String.valueOf(isCharging(battery)));
        return info;
    }

    private static boolean isCharging(Intent battery) {
        // A full battery counts as charging; a missing status (-1) counts as not charging.
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    private static Intent getBatteryIntent(Context context) {
        try {
            // With a null receiver nothing stays registered, so there is nothing to unregister
            // later.
            return context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        } catch (Exception e) {
            Timber.d(e);
            return null;
        }
    }
}
