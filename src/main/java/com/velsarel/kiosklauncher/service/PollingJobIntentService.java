/*
 * Sends device info to the server through PollingHelperHttp, either at once or through a queued
 * job. startPoll runs the report right away on a background thread when the device is in doze idle
 * mode, and otherwise enqueues the given intent. sendDeviceStatusMessage enqueues a serialized
 * DeviceStatusMessage, but only for remotely registered devices. onHandleWork reports with
 * whatever status message the intent carries, or with null.
 */
package com.velsarel.kiosklauncher.service;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import androidx.annotation.NonNull;
import androidx.core.app.SafeJobIntentService;

import com.velsarel.kiosklauncher.azure.PollingHelperHttp;
import com.velsarel.kiosklauncher.helper.PreferencesHelper;
import com.velsarel.kiosklauncher.model.DeviceStatusMessage;

import java.util.concurrent.CompletableFuture;

import timber.log.Timber;

public class PollingJobIntentService extends SafeJobIntentService {
    // JOB ID
    static final int JOB_ID = 1000;

    // Extras
    private static final String EXTRA_DEVICE_STATUS_MESSAGE = "deviceStatusMessage";

    public static void startPoll(Context context, Intent message) {
        PowerManager powerManager = (PowerManager) context.getSystemService(POWER_SERVICE);

        try {
            // Use a fast run approach if we are in a doze maintenance window
            if (powerManager.isDeviceIdleMode()) {
                CompletableFuture.runAsync(() -> {
                    boolean success = PollingHelperHttp.reportDeviceInfo(context, true, null);
                    Timber.d("Polling success = %s", success);
                });
                return;
            }

        } catch (Exception e) {
            // Any failure while reading the idle state falls through to the queued path below.
            Timber.d(e);
        }

        // Otherwise queue to run eventually (more reliable)
        enqueueWork(context, PollingJobIntentService.class, JOB_ID, message);
    }

    public static void sendDeviceStatusMessage(Context context, DeviceStatusMessage deviceStatusMessage) {
        if (PreferencesHelper.getInstance().isRemotelyRegistered()) {
            Intent intent = new Intent(context, PollingJobIntentService.class);
            intent.putExtra(EXTRA_DEVICE_STATUS_MESSAGE, deviceStatusMessage);

            enqueueWork(context, PollingJobIntentService.class, JOB_ID, intent);
        }
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // An intent without the status extra, such as one passed to startPoll without it, yields
        // null here, so a plain device report is sent.
        boolean success = PollingHelperHttp.reportDeviceInfo(this, true, (DeviceStatusMessage) intent.getSerializableExtra(EXTRA_DEVICE_STATUS_MESSAGE));
        Timber.d("Polling success = %s", success);
    }
}
