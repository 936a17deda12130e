/*
 * Executes remote commands that arrive as broadcasts carrying an integer "type" and a "reference"
 * string. A repeated reference is dropped first. The type is then dispatched to services, EventBus
 * events or device-owner actions. Screen on, screen off, open settings and identify device are
 * also throttled to one per ten seconds. The upgrade commands store whether the screen was on;
 * MyPackageReceiver reads that after the package is replaced and may schedule the screen to be
 * turned off again. Any exception is logged at debug level and the push is dropped.
 */
package com.velsarel.kiosklauncher.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.velsarel.kiosklauncher.azure.model.DeviceEventSource;
import com.velsarel.kiosklauncher.azure.model.DeviceEventType;
import com.velsarel.kiosklauncher.bus.InternalEvent;
import com.velsarel.kiosklauncher.fcm.PushTypes;
import com.velsarel.kiosklauncher.helper.PreferencesHelper;
import com.velsarel.kiosklauncher.model.LogEntry;
import com.velsarel.kiosklauncher.service.AutomaticConfigPollingIntentService;
import com.velsarel.kiosklauncher.service.DownloadJobIntentService;
import com.velsarel.kiosklauncher.service.ObjectBoxJobIntentService;
import com.velsarel.kiosklauncher.service.PollingJobIntentService;
import com.velsarel.kiosklauncher.service.ReportHistoryJobIntentService;
import com.velsarel.kiosklauncher.service.UploadReportDataJobIntentService;
import com.velsarel.kiosklauncher.util.AppState;
import com.velsarel.kiosklauncher.util.DeviceOwner;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class PushReceiver extends BroadcastReceiver {
    /**
     * Static, so the last reference is shared by every instance of this receiver in the process.
     */
    public static String lastUniqueReferenceHandled = "";
    /**
     * Elapsed-realtime timestamps of the last accepted throttled command, held by this receiver
     * instance.
     */
    private long LAST_SCREEN_ON = 0;
    private long LAST_SCREEN_OFF = 0;
    private long LAST_OPEN_SETTINGS = 0;
    private long LAST_IDENTIFY_DEVICE = 0;

    public PushReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Integer type;
            String reference = intent.getStringExtra("reference");
            // A push without a reference is handled and leaves no reference to compare the next one with
            if (reference == null)
                reference = "";
            boolean handle = true;

            //Check to see if we have handled this reference already and do not handle it again
            if (lastUniqueReferenceHandled.equals("")) {
                lastUniqueReferenceHandled = reference;
            } else if (lastUniqueReferenceHandled.equals(reference)) {
                handle = false;
            } else {
                lastUniqueReferenceHandled = reference;
            }

            // A missing "type" extra gives 0, which falls through to the default branch unless 0
            // is one of the push constants.
            type = intent.getIntExtra("type", 0);
            Timber.d("onReceive type=%s | reference %s | handle = %s", type, reference, handle);

            if (!handle) return;

            switch (type) {
                case PushTypes.PUSH_RESTART_APPLICATION: // refresh application
                    ObjectBoxJobIntentService.logEvent(context, DeviceEventType.APP_RESTART, DeviceEventSource.DEVICE);
                    // A restart while the screen is off becomes a wakeup that passes true instead.
                    if (AppState.isScreenOn(context))
                        AppState.restartApplication(context);
                    else
                        AppState.wakeupApplication(context, true);
                    break;
                case PushTypes.PUSH_POLL_SERVER: // refresh config
                    PollingJobIntentService.startPoll(context, new Intent(context, PollingJobIntentService.class));
                    ObjectBoxJobIntentService.logEvent(context, type, DeviceEventSource.PUSH_RECEIVED);
                    break;
                case PushTypes.PUSH_OPEN_SETTINGS: // open settings
                    // For example, an accepted request at 50,000 ms stores 50,000. A second at
                    // 55,000 gives 5,000 and is dropped; one at 61,000 gives 11,000 and runs.
                    if (SystemClock.elapsedRealtime() - LAST_OPEN_SETTINGS > 10000) {
                        LAST_OPEN_SETTINGS = SystemClock.elapsedRealtime();
                        EventBus.getDefault().post(new InternalEvent("TYPE_REMOTE_PUSH_OPEN_SETTINGS"));
                    }
                    break;
                case PushTypes.PUSH_OPEN_WIFI_SETTINGS: // open Wi-Fi settings
                    AppState.openWiFiSettings(context);
                    break;
                case PushTypes.PUSH_OPEN_DATE_TIME_SETTINGS: // open date/time settings
                    AppState.openDateTimeSettings(context);
                    break;
                case PushTypes.PUSH_SCREEN_ON: // screen wakeup
                    if (SystemClock.elapsedRealtime() - LAST_SCREEN_ON > 10000) {
                        ObjectBoxJobIntentService.logEvent(context, DeviceEventType.WAKE_DEVICE_REMOTE, DeviceEventSource.DEVICE);
                        LAST_SCREEN_ON = SystemClock.elapsedRealtime();
                        AppState.wakeupApplication(context, false);
                    }
                    break;
                case PushTypes.PUSH_SCREEN_OFF: // screen sleep
                    //Use extreme caution when invoking!
                    if (SystemClock.elapsedRealtime() - LAST_SCREEN_OFF > 10000) {
                        ObjectBoxJobIntentService.logEvent(context, DeviceEventType.DEVICE_SLEEP_REMOTE, DeviceEventSource.DEVICE);
                        LAST_SCREEN_OFF = SystemClock.elapsedRealtime();
                        AppState.turnScreenOff(context);
                    }
                    break;
                case PushTypes.PUSH_REGAIN_FOCUS: // launch UI
                    AppState.launchUIActivity(context);
                    break;
                case PushTypes.PUSH_FORCE_DOWNLOAD_CONFIGURATION: // refresh automatic config
                    // The forced variant passes true to startPoll; PUSH_DOWNLOAD_CONFIGURATION and
                    // the alarm receiver pass false.
                    AutomaticConfigPollingIntentService.startPoll(context, new Intent(context, AutomaticConfigPollingIntentService.class), true);
                    ObjectBoxJobIntentService.logEvent(context, type, DeviceEventSource.PUSH_RECEIVED);
                    break;
                case PushTypes.PUSH_DOWNLOAD_CONFIGURATION: // refresh automatic config, write
                    AutomaticConfigPollingIntentService.startPoll(context, new Intent(context, AutomaticConfigPollingIntentService.class), false);
                    ObjectBoxJobIntentService.logEvent(context, type, DeviceEventSource.PUSH_RECEIVED);
                    break;
                case PushTypes.PUSH_GET_DEVICE_EVENTS: { // upload device events data
                    UploadReportDataJobIntentService.uploadDeviceEventsData(context);
                }
                break;
                case PushTypes.PUSH_IDENTIFY_DEVICE: // identify device
                    if (SystemClock.elapsedRealtime() - LAST_IDENTIFY_DEVICE > 10000) {
                        EventBus.getDefault().post(new InternalEvent("TYPE_REMOTE_PUSH_IDENTIFY_DEVICE"));
                        LAST_IDENTIFY_DEVICE = SystemClock.elapsedRealtime();
                    }
                    break;
                case PushTypes.PUSH_LOCATE_WITH_SOUND: // locate device with sound
                    EventBus.getDefault().post(new InternalEvent("TYPE_REMOTE_PUSH_LOCATE_WITH_SOUND"));
                    break;
                case PushTypes.PUSH_UPLOAD_LOGS: // force log upload
                    // Logging this entry with the true flag is how the upload is forced; no
                    // separate upload call is made here.
                    ObjectBoxJobIntentService.log(context, new LogEntry(0L, new Date(), "Forced log upload"), true);
                    break;
                case PushTypes.PUSH_CLEAR_APP_DATA: // clear launcher data
                    DeviceOwner.clearApplicationData(context);
                    break;
                case PushTypes.PUSH_REBOOT: // device reboot
                    //Use extreme caution when invoking!
                    DeviceOwner.rebootDevice(context);
                    break;
                case PushTypes.PUSH_UPGRADE_CURRENT: // software update, current version
                    if (DeviceOwner.isDeviceProvisioned(context)) {
                        // The screen state is saved before any wakeup, so it records the state at
                        // the time of the request.
                        PreferencesHelper.getInstance().setScreenOnPriorToUpgrade(AppState.isScreenOn(context));
                        if (!AppState.isScreenOn(context))
                            AppState.wakeupApplication(context, false);
                        ReportHistoryJobIntentService.enqueueWork(context, ReportHistoryJobIntentService.REQUEST_RECEIVED, null);
                        DownloadJobIntentService.downloadUpdate(context, InternalReceiver.UPGRADE_CURRENT_VERSION);
                    }
                    break;
                case PushTypes.PUSH_UPGRADE_BETA: // software update, beta version
                    if (DeviceOwner.isDeviceProvisioned(context)) {
                        PreferencesHelper.getInstance().setScreenOnPriorToUpgrade(AppState.isScreenOn(context));
                        // Unlike the current-version path, the beta path calls wakeup even when
                        // the screen is already on.
                        AppState.wakeupApplication(context, false);
                        ReportHistoryJobIntentService.enqueueWork(context, ReportHistoryJobIntentService.REQUEST_RECEIVED, null);
                        DownloadJobIntentService.downloadUpdate(context, InternalReceiver.UPGRADE_BETA_VERSION);
                    }
                    break;
                case PushTypes.PUSH_SET_DEFAULT_LAUNCHER: // reset launcher
                    if (DeviceOwner.isDeviceProvisioned(context)) {
                        DeviceOwner.setDefaultLauncher(context);
                        DeviceOwner.startDefaultLauncher(context);
                    }
                    break;
                case PushTypes.PUSH_EXIT_APPLICATION: // reset launcher with safety check
                    DeviceOwner.resetLauncherWithTimerWithSafetyCheck(context);
                    break;
                case PushTypes.PUSH_UNINSTALL_APP: // silent uninstall
                    // The uninstall runs only when the push names a package.
                    if (intent.getStringExtra("packagename") != null) {
                        DeviceOwner.uninstallPackage(context, intent.getStringExtra("packagename"));
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Timber.d(e);
        }
    }
}
