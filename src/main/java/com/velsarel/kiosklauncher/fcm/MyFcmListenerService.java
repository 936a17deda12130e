/*
 * Reacts to Firebase push messages for a device paired with remote management. It reads each
 * payload's "reference" and "type" entries, drops a repeat of the last handled reference, and lets
 * the numeric type from PushTypes select one action. Actions start job services, log device
 * events, call AppState and DeviceOwner helpers, or post InternalEvent objects on the default
 * EventBus. Screen, settings, identify and external-package launches are throttled to one per 10
 * seconds by per-instance timestamps. onNewToken marks the token unsent and forwards it only while
 * the device is registered.
 */
package com.velsarel.kiosklauncher.fcm;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.velsarel.kiosklauncher.azure.RemoteCommunication;
import com.velsarel.kiosklauncher.azure.model.DeviceEventSource;
import com.velsarel.kiosklauncher.azure.model.DeviceEventType;
import com.velsarel.kiosklauncher.bus.InternalEvent;
import com.velsarel.kiosklauncher.helper.PreferencesHelper;
import com.velsarel.kiosklauncher.model.LogEntry;
import com.velsarel.kiosklauncher.receiver.PushReceiver;
import com.velsarel.kiosklauncher.service.AutomaticConfigPollingIntentService;
import com.velsarel.kiosklauncher.service.DownloadJobIntentService;
import com.velsarel.kiosklauncher.service.ObjectBoxJobIntentService;
import com.velsarel.kiosklauncher.service.PollingJobIntentService;
import com.velsarel.kiosklauncher.service.ReportHistoryJobIntentService;
import com.velsarel.kiosklauncher.service.UploadReportDataJobIntentService;
import com.velsarel.kiosklauncher.util.AppState;
import com.velsarel.kiosklauncher.util.DeviceOwner;

import java.util.Date;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class MyFcmListenerService extends FirebaseMessagingService
{
    /**
     * Uptime in milliseconds, from SystemClock.elapsedRealtime, of the last accepted action of
     * each throttled kind. Starting at 0 lets the first request through once the device has been
     * up over 10 seconds. As instance fields, they start again at 0 whenever a new instance of the
     * service is created.
     */
    private long LAST_SCREEN_ON = 0;
    private long LAST_SCREEN_OFF = 0;
    private long LAST_OPEN_TEAMVIEWER_QUICKSUPPORT = 0;
    private long LAST_OPEN_SETTINGS = 0;
    private long LAST_IDENTIFY_DEVICE = 0;
    public MyFcmListenerService()
    {

    }

    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        try
        {
            final Map<String, String> data = message.getData();
            PreferencesHelper preferencesHelper = PreferencesHelper.getInstance();
            if (preferencesHelper.isRemotelyRegistered()) {
                // A payload with no "reference" entry throws here, and the catch at the end drops
                // the whole message after logging it.
                String reference = data.get("reference").toString();
                // Stays "0" when the payload has no "type"; 0 matches no case below, so such a
                // message only updates the remembered reference.
                String type = "0";
                boolean handle = false;
                // Skip messages whose reference was already handled
                if(PushReceiver.lastUniqueReferenceHandled.equals(""))
                {
                    handle = true;
                    PushReceiver.lastUniqueReferenceHandled = reference;
                }
                else if(PushReceiver.lastUniqueReferenceHandled.equals(reference) == false)
                {
                    handle = true;
                    PushReceiver.lastUniqueReferenceHandled = reference;
                }
                if(data.get("type") != null)
                {
                    type = data.get("type").toString();
                    Timber.v("onReceive type=%s | reference %s | handle = %s", type, reference, handle);
                }
                if (handle) {
                    if (type != null) {
                        // Integer.parseInt throws on a non-numeric type, and the outer catch logs
                        // it. Codes defined in PushTypes but with no case here, such as 3 and 17
                        // to 24, are accepted and do nothing.
                        switch (Integer.parseInt(type)) {
                            case PushTypes.PUSH_POLL_SERVER: {
                                PollingJobIntentService.startPoll(MyFcmListenerService.this, new Intent(MyFcmListenerService.this, PollingJobIntentService.class));
                                // Only the poll case and the two configuration-download cases log
                                // the received push type itself with source PUSH_RECEIVED. Other
                                // cases log a specific DeviceEventType or nothing.
                                ObjectBoxJobIntentService.logEvent(MyFcmListenerService.this, Integer.valueOf(type), DeviceEventSource.PUSH_RECEIVED);
                            }
                            break;

                            case PushTypes.PUSH_FORCE_DOWNLOAD_CONFIGURATION: {
                                // The boolean is true here and false in the
                                // PUSH_DOWNLOAD_CONFIGURATION case; that argument is the only
                                // difference between the two.
                                AutomaticConfigPollingIntentService.startPoll(MyFcmListenerService.this, new Intent(MyFcmListenerService.this, AutomaticConfigPollingIntentService.class), true);
                                ObjectBoxJobIntentService.logEvent(MyFcmListenerService.this, Integer.valueOf(type), DeviceEventSource.PUSH_RECEIVED);
                            }
                            break;

                            case PushTypes.PUSH_IDENTIFY_DEVICE: {
                                // Throttle: the difference must exceed 10,000 ms. With the last
                                // accepted request at 50,000, a request at 55,000 gives 5,000 and
                                // is dropped, while one at 60,001 passes. The timestamp moves only
                                // on an accepted request, so pushes arriving every 5 seconds act
                                // about every 10 seconds.
                                if (SystemClock.elapsedRealtime() - LAST_IDENTIFY_DEVICE > (1000 * 10)) {
                                    EventBus.getDefault().post(new InternalEvent(InternalEvent.TYPE_REMOTE_PUSH_IDENTIFY_DEVICE));
                                    LAST_IDENTIFY_DEVICE = SystemClock.elapsedRealtime();
                                }
                            }
                            break;

                            case PushTypes.PUSH_DOWNLOAD_CONFIGURATION: {
                                AutomaticConfigPollingIntentService.startPoll(MyFcmListenerService.this, new Intent(MyFcmListenerService.this, AutomaticConfigPollingIntentService.class), false);
                                ObjectBoxJobIntentService.logEvent(MyFcmListenerService.this, Integer.valueOf(type), DeviceEventSource.PUSH_RECEIVED);
                            }
                            break;

                            case PushTypes.PUSH_SCREEN_OFF: {
                                if (SystemClock.elapsedRealtime() - LAST_SCREEN_OFF > (1000 * 10)) {
                                    // The sleep event is logged and the time recorded before the
                                    // screen is turned off. A throw from turnScreenOff therefore
                                    // still leaves the event logged and the throttle armed.
                                    ObjectBoxJobIntentService.logEvent(MyFcmListenerService.this, DeviceEventType.DEVICE_SLEEP_REMOTE, DeviceEventSource.DEVICE);
                                    LAST_SCREEN_OFF = SystemClock.elapsedRealtime();
                                    AppState.turnScreenOff(MyFcmListenerService.this);
                                }
                            }
                            break;

                            case PushTypes.PUSH_SCREEN_ON: {
                                if (SystemClock.elapsedRealtime() - LAST_SCREEN_ON > (1000 * 10)) {
                                    ObjectBoxJobIntentService.logEvent(MyFcmListenerService.this, DeviceEventType.WAKE_DEVICE_REMOTE, DeviceEventSource.DEVICE);
                                    LAST_SCREEN_ON = SystemClock.elapsedRealtime();
                                    AppState.wakeupApplication(MyFcmListenerService.this, false);
                                }
                            }
                            break;

                            case PushTypes.PUSH_OPEN_WIFI_SETTINGS: {
                                AppState.openWiFiSettings(MyFcmListenerService.this);
                            }
                            break;

                            case PushTypes.PUSH_OPEN_SETTINGS: {
                                if (SystemClock.elapsedRealtime() - LAST_OPEN_SETTINGS > (1000 * 10)) {
                                    LAST_OPEN_SETTINGS = SystemClock.elapsedRealtime();
                                    EventBus.getDefault().post(new InternalEvent(InternalEvent.TYPE_REMOTE_PUSH_OPEN_SETTINGS));
                                }

                            }
                            break;

                            case PushTypes.PUSH_RESTART_APPLICATION: {
                                // The restart is logged whether the screen is on or off. With the
                                // screen off, the app is woken with true instead of being
                                // restarted directly.
                                ObjectBoxJobIntentService.logEvent(MyFcmListenerService.this, DeviceEventType.APP_RESTART, DeviceEventSource.DEVICE);
                                if (AppState.isScreenOn(MyFcmListenerService.this)) {
                                    AppState.restartApplication(MyFcmListenerService.this);
                                } else {
                                    AppState.wakeupApplication(MyFcmListenerService.this, true);
                                }
                            }
                            break;

                            case PushTypes.PUSH_CLEAR_APP_DATA: {
                                DeviceOwner.clearApplicationData(MyFcmListenerService.this);
                            }
                            break;

                            case PushTypes.PUSH_OPEN_TEAMVIEWER_QUICKSUPPORT: {

                                if (SystemClock.elapsedRealtime() - LAST_OPEN_TEAMVIEWER_QUICKSUPPORT > (1000 * 10)) {
                                    // The timestamp is taken before any launch, so a failed launch
                                    // still blocks another attempt for 10 seconds.
                                    LAST_OPEN_TEAMVIEWER_QUICKSUPPORT = SystemClock.elapsedRealtime();

                                    // The four packages are tried in this fixed order. Only the
                                    // first installed one is passed, alone, to
                                    // DeviceOwner.setLockTaskPackages and then launched.
                                    if (AppState.isPackageInstalled(MyFcmListenerService.this, "com.teamviewer.host.market")) {
                                        DeviceOwner.setLockTaskPackages(MyFcmListenerService.this, new String[] {"com.teamviewer.host.market" });
                                        MyFcmListenerService.this.startActivity(MyFcmListenerService.this.getPackageManager().getLaunchIntentForPackage("com.teamviewer.host.market"));
                                    } else if (AppState.isPackageInstalled(MyFcmListenerService.this, "com.teamviewer.host.samsung")) {
                                        DeviceOwner.setLockTaskPackages(MyFcmListenerService.this, new String[] {"com.teamviewer.host.samsung" });
                                        MyFcmListenerService.this.startActivity(MyFcmListenerService.this.getPackageManager().getLaunchIntentForPackage("com.teamviewer.host.samsung"));
                                    } else if (AppState.isPackageInstalled(MyFcmListenerService.this, "com.teamviewer.quicksupport.market")) {
                                        DeviceOwner.setLockTaskPackages(MyFcmListenerService.this, new String[] {"com.teamviewer.quicksupport.market" });
                                        MyFcmListenerService.this.startActivity(MyFcmListenerService.this.getPackageManager().getLaunchIntentForPackage("com.teamviewer.quicksupport.market"));
                                    } else if (AppState.isPackageInstalled(MyFcmListenerService.this, "com.teamviewer.quicksupport.samsung")) {
                                        DeviceOwner.setLockTaskPackages(MyFcmListenerService.this, new String[] {"com.teamviewer.quicksupport.samsung" });
                                        MyFcmListenerService.this.startActivity(MyFcmListenerService.this.getPackageManager().getLaunchIntentForPackage("com.teamviewer.quicksupport.samsung"));
                                    } else {
                                        // With none of the packages installed, a store page is
                                        // opened instead. FLAG_ACTIVITY_NEW_TASK is needed because
                                        // a Service has no task of its own to start an activity
                                        // into.
                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.teamviewer.quicksupport.market"));
                                        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        MyFcmListenerService.this.startActivity(browserIntent);
                                    }
                                }

                            }
                            break;

                            case PushTypes.PUSH_GET_DEVICE_EVENTS: {
                                UploadReportDataJobIntentService.uploadDeviceEventsData(MyFcmListenerService.this);
                            }
                            break;

                            case PushTypes.PUSH_OPEN_DATE_TIME_SETTINGS: {
                                AppState.openDateTimeSettings(MyFcmListenerService.this);
                            }
                            break;

                            case PushTypes.PUSH_REGAIN_FOCUS: {
                                AppState.launchUIActivity(MyFcmListenerService.this);
                            }
                            break;

                            case PushTypes.PUSH_LOCATE_WITH_SOUND: {
                                EventBus.getDefault().post(new InternalEvent(InternalEvent.TYPE_REMOTE_PUSH_LOCATE_WITH_SOUND));

                            }
                            break;

                            case PushTypes.PUSH_UPLOAD_LOGS: {
                                // A log entry with id 0, the current time and a fixed text is
                                // passed with the trailing flag set to true.
                                ObjectBoxJobIntentService.log(MyFcmListenerService.this, new LogEntry(0L, new Date(), "Forced log upload"),true);
                            }
                            break;

                            case PushTypes.PUSH_REBOOT: {
                                DeviceOwner.rebootDevice(MyFcmListenerService.this);
                            }
                            break;

                            case PushTypes.PUSH_UPGRADE_CURRENT: {
                                // Both upgrade cases run only on a provisioned device and save
                                // whether the screen was on before any wake. The history request
                                // is enqueued before the download starts, and the intent action
                                // string passed to downloadUpdate is what tells the current
                                // version from the beta.
                                if(DeviceOwner.isDeviceProvisioned(MyFcmListenerService.this)) {
                                    preferencesHelper.setScreenOnPriorToUpgrade(AppState.isScreenOn(MyFcmListenerService.this));
                                    if (AppState.isScreenOn(MyFcmListenerService.this) == false) {
                                        AppState.wakeupApplication(this, false);
                                    }
                                    ReportHistoryJobIntentService.enqueueWork(MyFcmListenerService.this, ReportHistoryJobIntentService.REQUEST_RECEIVED, null);
                                    DownloadJobIntentService.downloadUpdate(MyFcmListenerService.this, "com.velsarel.kiosklauncher.intent.UPGRADE_CURRENT_VERSION");
                                }
                            }
                            break;

                            case PushTypes.PUSH_UPGRADE_BETA: {
                                if(DeviceOwner.isDeviceProvisioned(MyFcmListenerService.this)) {
                                    preferencesHelper.setScreenOnPriorToUpgrade(AppState.isScreenOn(MyFcmListenerService.this));
                                    // Unlike the current-version case, the beta case wakes the
                                    // application even when the screen is already on.
                                    AppState.wakeupApplication(this, false);
                                    ReportHistoryJobIntentService.enqueueWork(MyFcmListenerService.this, ReportHistoryJobIntentService.REQUEST_RECEIVED, null);
                                    DownloadJobIntentService.downloadUpdate(MyFcmListenerService.this, "com.velsarel.kiosklauncher.intent.UPGRADE_BETA_VERSION");
                                }
                            }
                            break;

                            case PushTypes.PUSH_SET_DEFAULT_LAUNCHER: {
                                if(DeviceOwner.isDeviceProvisioned(MyFcmListenerService.this)) {
                                    // The default launcher is set before it is started, and both
                                    // steps are skipped on a device that is not provisioned.
                                    DeviceOwner.setDefaultLauncher(MyFcmListenerService.this);
                                    DeviceOwner.startDefaultLauncher(MyFcmListenerService.this);
                                }
                            }
                            break;

                            case PushTypes.PUSH_UNINSTALL_APP: {
                                // If the payload has no "packagename" entry, nothing is
                                // uninstalled.
                                if(data.get("packagename") != null)
                                {
                                    String packagename = data.get("packagename").toString();
                                    DeviceOwner.uninstallPackage(MyFcmListenerService.this, packagename);
                                }
                            }
                            break;
                        }
                    }
                }

            }
            else
            {
                // An unregistered device gets no action, and the remembered reference is left
                // unchanged.
                Timber.e("Device not paired to remote management but still receiving push message");
            }
        }
        catch(Exception ex)
        {
            // Any exception, whether from a missing reference, a non-numeric type or a helper
            // call, ends handling of this message here instead of propagating out of
            // onMessageReceived.
            Timber.e(ex);
        }
    }

    @Override
    public void onNewToken(String token)
    {
        // The flag is cleared before the registration check, so an unregistered device keeps the
        // new token marked as not sent.
        PreferencesHelper.getInstance().setSentFCMTokenToServer(false);
        if(PreferencesHelper.getInstance().isRemotelyRegistered() == true) {
            RemoteCommunication.sendFCMToken(token);
        }
    }
}
