/*
 * Builds a JSON heartbeat describing the device and posts it to the configured heartbeat URL.
 * reportDeviceInfo gathers identifier, network, battery, location, licence and status data. It
 * adds the installed-app list only when a SHA-256 fingerprint of package names and version codes
 * differs from the cached one, then posts through postHeartbeat. After a 2xx reply it updates the
 * fingerprint cache, may wipe the device or retry registration, and clears the shared failure
 * flag; any exception sets that flag and its message instead. keepWiFiOn holds one static Wi-Fi
 * lock around the report when the caller asks for it.
 */
package com.velsarel.kiosklauncher.azure;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.content.ContextCompat;

import com.velsarel.kiosklauncher.KioskActivity;
import com.velsarel.kiosklauncher.KioskLauncher;
import com.velsarel.kiosklauncher.helper.LicenceHelper;
import com.velsarel.kiosklauncher.helper.NetworkHelper;
import com.velsarel.kiosklauncher.helper.Permissions;
import com.velsarel.kiosklauncher.helper.PreferencesHelper;
import com.velsarel.kiosklauncher.model.DeviceStatusMessage;
import com.velsarel.kiosklauncher.util.AppState;
import com.velsarel.kiosklauncher.util.DeviceOwner;
import com.velsarel.kiosklauncher.util.DeviceState;
import com.velsarel.kiosklauncher.util.Misc;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

import me.pushy.sdk.Pushy;
import me.pushy.sdk.util.exceptions.PushyException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Response;

import timber.log.Timber;

/**
 * Sends device heartbeat reports over HTTP
 */
public class PollingHelperHttp {
    // Reuse MediaType object
    private static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");

    //WiFi Lock
    private static WifiManager.WifiLock wifiLock;
    /**
     * This tag is used when the shared static lock is first created. keepWiFiOn creates that lock
     * lazily and reuses it for every later call.
     */
    static final String wifiLockTag = "KRPollingWiFiLock";

    /**
     * Performs the actual device info report
     *
     * @return true if report successfully sent false otherwise
     */
    public static boolean reportDeviceInfo(Context context, boolean useWiFiLock, DeviceStatusMessage deviceStatusMessage) {
        // The result is assigned on the success path and in the catch. An exception thrown even
        // after a successful post still makes the report count as failed.
        boolean result;

        // Running on the main thread is only logged; the synchronous network call below still runs
        // on whatever thread called this method.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Timber.e("Running on main thread");
        }

        try {
            // The token stays empty unless the device is remotely registered and Pushy returns a
            // token, and it is added to the payload only when non-empty.
            String pushyToken = "";

            if (PreferencesHelper.getInstance().isRemotelyRegistered()) {
                try {
                    // Pushy registration happens on first use, and stored credentials are reused
                    // after that. A Pushy failure is logged and the report continues without a
                    // token.
                    if (!Pushy.isRegistered(context)) {
                        pushyToken = Pushy.register(context);
                    } else {
                        pushyToken = Pushy.getDeviceCredentials(context).token;
                    }
                } catch (PushyException ex) {
                    Timber.d(ex);
                }
            }

            //Keep WiFi Lock active while this function is executing
            if (useWiFiLock)
                keepWiFiOn(true, context);

            final JSONObject deviceInfo = new JSONObject();

            // The serial is read from whichever source the preferences select, and null is sent as
            // an empty string.
            String serialToSend = Misc.getManufacturerSerialNumber(PreferencesHelper.getInstance().getSerialNumberSource());

            deviceInfo.put("identifier", PreferencesHelper.getInstance().getDeviceUID());
            deviceInfo.put("serial", serialToSend != null ? serialToSend : "");
            deviceInfo.put("androidversion", Build.VERSION.RELEASE);
            deviceInfo.put("model", Build.MODEL);
            deviceInfo.put("kioskversion", "1.6.7 (Build 194)");
            deviceInfo.put("kioskpackage", "com.velsarel.kiosklauncher");
            deviceInfo.put("build", 194);
            deviceInfo.put("brand", Build.BRAND);
            deviceInfo.put("buildnumber", Build.DISPLAY);
            deviceInfo.put("timezone", TimeZone.getDefault().getID());
            deviceInfo.put("provisioned", DeviceOwner.isDeviceProvisioned(context));
            deviceInfo.put("systemupdatepending", DeviceOwner.isSystemUpdatePending(context));
            deviceInfo.put("wifinetwork", NetworkHelper.getWIFISSID(context));
            deviceInfo.put("macaddress", NetworkHelper.getMacAddress(context));
            deviceInfo.put("imei", NetworkHelper.getIMEI(context));
            deviceInfo.put("screenon", AppState.isScreenOn(context));
            deviceInfo.put("defaultlauncher", AppState.getDefaultLauncher(context));
            deviceInfo.put("simserial", NetworkHelper.getSimSerialNumber(context));
            deviceInfo.put("simoperator", NetworkHelper.getNetworkOperatorName(context));
            deviceInfo.put("connectiontype", NetworkHelper.getNetworkClass(context));
            deviceInfo.put("permissionsgranted", Permissions.allPermissionsGranted(context));

            // Battery values arrive as strings in a Bundle and are parsed here. With no Bundle,
            // the report sends level 0 and not charging.
            Bundle batteryInfo = DeviceState.GetBatteryInfo(context);
            int batteryLevel = 0;
            boolean isCharging = false;
            if (batteryInfo != null) {
                batteryLevel = Integer.valueOf(batteryInfo.getString("batteryLevel"));
                isCharging = Boolean.valueOf(batteryInfo.getString("charging"));
            }
            deviceInfo.put("batterylevel", batteryLevel);
            deviceInfo.put("ischarging", isCharging);

            String cachedInstalledAppsFingerprint = PreferencesHelper.getInstance().getInstalledAppsFingerprintCache();
            // Example: if an app updates from version code 10 to 11, its "pkg:11;" entry changes
            // the digest. The fingerprint then differs from the cache, so the full app list is
            // sent.
            String currentInstalledAppsFingerprint = getInstalledAppsFingerprint(context);
            //If installed apps changed then rebuild cache and send to server
            if (currentInstalledAppsFingerprint != null && !currentInstalledAppsFingerprint.isEmpty()) {
                if (!currentInstalledAppsFingerprint.equals(cachedInstalledAppsFingerprint)) {
                    // The cache is updated only after the post below succeeds, so a failed post
                    // sends the changed apps again with the next report.
                    deviceInfo.put("installedapplications", getInstalledApplicationsForDeviceInfoJSON(context));

                    //Remove old installedapps SharedPrefsCache as we no longer need it
                    PreferencesHelper.getInstance().clearInstalledAppsCacheLegacyIfPresent();
                } else {
                    // Unchanged apps are signalled by an empty array rather than by leaving out
                    // the key.
                    deviceInfo.put("installedapplications", new JSONArray());
                }
            } else {
                // When fingerprinting fails it returns an empty string; in that case no list is
                // sent and the cache is left untouched below.
                deviceInfo.put("installedapplications", new JSONArray());
            }
            // Coordinates default to 0,0. They are replaced by the activity's last location when
            // one is present, or otherwise by the passive provider's last fix when fine-location
            // permission is granted.
            deviceInfo.put("latitude", 0);
            deviceInfo.put("longitude", 0);
            if (KioskActivity.mLastLocation != null) {
                deviceInfo.remove("latitude");
                deviceInfo.remove("longitude");
                deviceInfo.put("latitude", KioskActivity.mLastLocation.getLatitude());
                deviceInfo.put("longitude", KioskActivity.mLastLocation.getLongitude());
            } else if (context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                Location loc = null;
                try {
                    //Use the last location known to the passive provider
                    loc = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                    if (loc != null) {
                        deviceInfo.remove("latitude");
                        deviceInfo.remove("longitude");
                        deviceInfo.put("latitude", loc.getLatitude());
                        deviceInfo.put("longitude", loc.getLongitude());
                    }

                } catch (Exception ex) {
                    Timber.d(ex);
                }
            }
            deviceInfo.put("subscriptionkey", PreferencesHelper.getInstance().getSubscriptionKey());
            deviceInfo.put("licencekey", LicenceHelper.getInstance().getLicenceKey());
            deviceInfo.put("intrial", LicenceHelper.getInstance().isRunningInTrialMode());
            deviceInfo.put("wipecommandreceived", PreferencesHelper.getInstance().getWipeCommandReceived());
            deviceInfo.put("defaultuseragent", PreferencesHelper.getInstance().getDefaultUserAgent());
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // This reports whether the device is in Doze idle mode at the moment of the report.
            deviceInfo.put("idlemode", powerManager.isDeviceIdleMode());
            if (deviceStatusMessage != null) {
                deviceInfo.put("devicestatusmessage", deviceStatusMessage.toJsonObject());
                Timber.d("deviceStatusMessage %s", deviceStatusMessage.status);
            }

            if (!pushyToken.isEmpty()) {
                deviceInfo.put("pushytoken", pushyToken);
            }

            // The post is synchronous: the response code decides success, and any exception from
            // the call jumps straight to the catch.
            final int responseCode = postHeartbeat(PreferencesHelper.getInstance().getHeartbeatHttpUrl(), deviceInfo.toString());

            //Any 2xx response counts as success
            if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_MULT_CHOICE) {
                result = true;
            } else {
                // Example: a 204 reply passes, but a 500 throws here, and the catch stores the
                // message "HeartBeat HTTP 500" as the shared failure message.
                throw new Exception("HeartBeat HTTP " + responseCode);
            }
            // An empty fingerprint is never cached, so a failed fingerprint run cannot overwrite a
            // good cached value.
            if (currentInstalledAppsFingerprint != null && !currentInstalledAppsFingerprint.isEmpty())
                PreferencesHelper.getInstance().setInstalledAppsFingerprintCache(currentInstalledAppsFingerprint);

            //Wipe the device if a wipe command was received
            if (PreferencesHelper.getInstance().getWipeCommandReceived()) {
                // The wipe runs only after the server has received a report that includes
                // wipecommandreceived.
                DeviceOwner.wipeDevice(context);
            }

            //Retry remote registration if the device is not registered yet
            if (!PreferencesHelper.getInstance().isRemotelyRegistered() && null != PreferencesHelper.getInstance().getProvisioningRegistrationKey() && !PreferencesHelper.getInstance().getProvisioningRegistrationKey().equals("")) {
                // Registration is retried at most once per successful heartbeat, and only when a
                // non-empty provisioning key is stored.
                RemoteCommunication.registerDevice(PreferencesHelper.getInstance().getProvisioningRegistrationKey(), true);
            }
            // This flag is cleared only after every step that follows the post has finished; an
            // exception from the wipe or the registration still marks the heartbeat as failed.
            KioskLauncher.heartbeatFail = false;
            if (useWiFiLock)
                keepWiFiOn(false, context);
        } catch (final Exception e) {
            Timber.d(e);
            KioskLauncher.heartbeatFail = true;
            KioskLauncher.heartbeatFailMessage = e.getMessage();
            result = false;
            // The lock is released on the failure path as well.
            if (useWiFiLock)
                keepWiFiOn(false, context);
        }

        return result;
    }

    /**
     * Report Device Info to Service Returns response code
     */

    private static int postHeartbeat(String url, String jsonObjectString) throws Exception {
        int returnCode = -1;
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, jsonObjectString);
        // execute() blocks until the reply arrives, and transport errors throw up to
        // reportDeviceInfo's catch.
        Response<ResponseBody> response = KioskLauncher.klrClient.heartbeat(url, body).execute();

        try {
            returnCode = response.code();
        } finally {
            if (response.body() != null) {
                response.body().close();
            }
            if (response.errorBody() != null) {
                response.errorBody().close();
            }
        }
        return returnCode;
    }

    /**
     * Returns a hex SHA-256 over "package:versioncode;" entries in package-name order, or an empty
     * string if anything outside the per-package lookup throws.
     */
    private static String getInstalledAppsFingerprint(Context context) {
        String fingerPrintDigest = "";

        try {
            PackageManager packageManager = context.getPackageManager();
            // A copy of the list is sorted, so the digest does not depend on the order in which
            // the helper returns apps.
            List<ApplicationInfo> packages = new ArrayList<>(Misc.getInstalledAppsRevised(context).getAllApplications());

            // Sort packages by packagename to ensure a consistent fixed order
            Collections.sort(packages, new Comparator<ApplicationInfo>() {
                @Override
                public int compare(ApplicationInfo o1, ApplicationInfo o2) {
                    // Null entries and null names sort as an empty string, which places them
                    // first; they are skipped when digesting.
                    String packageName1 = (o1 != null && o1.packageName != null) ? o1.packageName : "";
                    String packageName2 = (o2 != null && o2.packageName != null) ? o2.packageName : "";
                    return packageName1.compareTo(packageName2);
                }
            });

            MessageDigest digest = MessageDigest.getInstance("SHA-256");

            for (ApplicationInfo applicationInfo : packages) {
                if (applicationInfo != null && applicationInfo.packageName != null) {
                    long versionCodeToDigest = 0;
                    try {
                        PackageInfo info = packageManager.getPackageInfo(applicationInfo.packageName, 0);
                        // From API 28 the long version code is used, which includes the major
                        // version bits; older releases use the int code.
                        versionCodeToDigest = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? info.getLongVersionCode() : info.versionCode;
                    } catch (Exception e) {
                        // ignore, versioncode stays 0
                    }
                    // Example: com.example.app at version code 42 feeds "com.example.app:42;", and
                    // the trailing semicolon keeps adjacent entries from running together.
                    String packageInfoString = String.format("%s:%s;", applicationInfo.packageName, versionCodeToDigest);

                    digest.update(packageInfoString.getBytes(StandardCharsets.UTF_8));
                }
            }
            return Misc.bytesToHex(digest.digest());
        } catch (Exception e) {
            Timber.d(e);
        }

        return fingerPrintDigest;
    }

    /**
     * Builds one JSON object per app with its label, flags, launchability and version, wrapping
     * each app in its own try so a failing entry is logged and skipped. It reads getInstalledApps,
     * not the revised list used for the fingerprint.
     */
    private static JSONArray getInstalledApplicationsForDeviceInfoJSON(Context context) {
        JSONArray installedPackages = new JSONArray();

        List<ApplicationInfo> packages = Misc.getInstalledApps(context).getAllApplications();
        PackageManager packageManager = context.getPackageManager();

        for (ApplicationInfo applicationInfo : packages) {

            try {
                JSONObject installedPackage = new JSONObject();

                String label = applicationInfo.loadLabel(packageManager).toString();
                installedPackage.put("packagename", applicationInfo.packageName);
                installedPackage.put("label", label);

                // Example: an updated system app carries both FLAG_SYSTEM and
                // FLAG_UPDATED_SYSTEM_APP, giving true for both fields, while an ordinary user app
                // gives false for both.
                installedPackage.put("systemapp", !((applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0));
                installedPackage.put("systemupdatedapp", !((applicationInfo.flags & (ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0));

                installedPackage.put("launchable", !(packageManager.getLaunchIntentForPackage(applicationInfo.packageName) == null));

                try {
                    // A missing PackageInfo leaves out the version fields but still adds the
                    // entry.
                    PackageInfo info = packageManager.getPackageInfo(applicationInfo.packageName, 0);
                    installedPackage.put("version", info.versionName);
                    installedPackage.put("versioncode", info.versionCode);
                } catch (Exception ex) {
                    Timber.d(ex);
                }
                installedPackages.put(installedPackage);
            } catch (Exception ex) {
                Timber.d(ex);
            }
        }
        return installedPackages;
    }

    /**
     * Lazily creates one full-mode Wi-Fi lock from the application context and then acquires or
     * releases it. Checking isHeld means repeated true calls acquire only once, and a false call
     * with no lock held does nothing.
     */
    public static void keepWiFiOn(boolean state, Context context) {
        try {
            if (wifiLock == null) {
                WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wm != null)
                    wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, wifiLockTag);
            }

            if (wifiLock != null) {
                if (state == true && !wifiLock.isHeld()) {
                    wifiLock.acquire();
                    Timber.d("Acquired WiFi Lock");
                } else if (state == false && wifiLock.isHeld()) {
                    wifiLock.release();
                    Timber.d("Released WiFi Lock");
                }
            }
        } catch (Exception ex) {
            // A failure to create or toggle the lock is only logged and does not stop the report.
            Timber.d(ex);
        }
    }


}
