/*
 * Static helpers for the launcher. They cover platform checks (ChromeOS, Play Services), reading
 * installed and launchable apps into an AppsGroup, hex and JavaScript string encoding, reading a
 * device serial from one of several sources, and turning an implicit service intent explicit. The
 * methods share no state; each works only from its arguments. Several catch and log their own
 * failures with Timber instead of throwing.
 */
package com.velsarel.kiosklauncher.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.view.ViewConfiguration;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.velsarel.kiosklauncher.model.AppsGroup;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

public class Misc {

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    // ARC (Android apps on ChromeOS) devices are named "<board>_cheets" or "cheets_<arch>"
    public static boolean isRunningChromeOS() {
        // The pattern must match the whole name and .+ needs at least one character, so
        // "board_cheets" and "cheets_x86" match while a plain "cheets" does not.
        return Build.DEVICE != null && Build.DEVICE.matches(".+_cheets|cheets_.+");
    }

    // Shows the overflow menu even on devices with a hardware menu key
    public static void getOverflowMenu(Activity activity) {
        try {
            ViewConfiguration config = ViewConfiguration.get(activity);
            // The field is reached by reflection; if it is missing or cannot be set, the exception
            // is logged at debug level and the menu behaviour stays as it was.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            menuKeyField.setAccessible(true);
            menuKeyField.setBoolean(config, false);
        } catch (Exception e) {
            Timber.d(e);
        }
    }

    public static boolean playServicesInstalled(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * Returns true when Play Services are available. Otherwise, if showDialog is set and the
     * problem can be resolved by the user, shows the Play Services resolution dialog.
     */
    public static boolean checkPlayServicesResolve(Activity activity, boolean showDialog) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(activity);
        // Any result other than SUCCESS returns false. The dialog is shown only when the caller
        // asked for it and the error is one the user can resolve; PLAY_SERVICES_RESOLUTION_REQUEST
        // is its request code.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (showDialog && apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }

    public static void sleep(int milliseconds) {
        try {
            // An interrupt ends the sleep early and is only logged; the method then returns
            // normally.
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            Timber.d(e);
        }
    }

    /**
     * All installed applications, and those of them that have a launch intent.
     */
    public static AppsGroup getInstalledApps(Context context) {
        PackageManager packageManager = context.getPackageManager();
        List<ApplicationInfo> allApplications = packageManager.getInstalledApplications(0);

        List<ApplicationInfo> launchableApplications = new ArrayList<>();
        for (ApplicationInfo applicationInfo : allApplications) {
            // One getLaunchIntentForPackage call per installed application; a package counts as
            // launchable when that call returns an intent.
            if (packageManager.getLaunchIntentForPackage(applicationInfo.packageName) != null) {
                launchableApplications.add(applicationInfo);
            }
        }

        AppsGroup appsGroup = new AppsGroup();
        appsGroup.setAllApplications(allApplications);
        appsGroup.setLaunchableApplications(launchableApplications);
        return appsGroup;
    }

    /**
     * Same groups as getInstalledApps, with the launchable apps taken from a single
     * launcher-activity query instead of one lookup per package.
     */
    public static AppsGroup getInstalledAppsRevised(Context context) {
        PackageManager packageManager = context.getPackageManager();
        List<ApplicationInfo> allApplications = packageManager.getInstalledApplications(0);

        Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        Set<String> launchablePackages = new HashSet<>();
        // A single query for MAIN/LAUNCHER activities collects their package names into a set, so
        // each package below costs one set lookup. A package with several launcher activities is
        // still added only once.
        for (ResolveInfo resolveInfo : packageManager.queryIntentActivities(launcherIntent, 0)) {
            launchablePackages.add(resolveInfo.activityInfo.packageName);
        }

        List<ApplicationInfo> launchableApplications = new ArrayList<>();
        // Iterating allApplications keeps the launchable list in the same order as the full list,
        // with at most one entry per installed application.
        for (ApplicationInfo applicationInfo : allApplications) {
            if (launchablePackages.contains(applicationInfo.packageName)) {
                launchableApplications.add(applicationInfo);
            }
        }

        AppsGroup appsGroup = new AppsGroup();
        appsGroup.setAllApplications(allApplications);
        appsGroup.setLaunchableApplications(launchableApplications);
        return appsGroup;
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // %02x pads to two lowercase digits and formats a negative byte as its unsigned value:
            // 10 gives "0a" and -1 gives "ff", so {10, -1} becomes "0aff".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    // Escapes a value for use inside a quoted JavaScript string literal
    public static String escapeJavaScript(String value) {
        // A null value yields an empty string, so callers can place the result inside a literal
        // without a null check.
        if (value == null) {
            return "";
        }
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\':
                    escaped.append("\\\\");
                    break;
                case '\'':
                    escaped.append("\\'");
                    break;
                case '"':
                    escaped.append("\\\"");
                    break;
                case '\n':
                    escaped.append("\\n");
                    break;
                case '\r':
                    escaped.append("\\r");
                    break;
                case '\t':
                    escaped.append("\\t");
                    break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        escaped.append(String.format("\\u%04x", (int) c));
                    } else {
                        escaped.append(c);
                    }
            }
        }
        return escaped.toString();
    }

    /**
     * source 0: the device serial (Build.getSerial, Build.SERIAL before Android 8);
     * 1, 2, 3: the system properties ril.serialnumber, ro.serialno and sys.serialnumber.
     * Returns "" when the value cannot be read.
     */
    public static String getManufacturerSerialNumber(int source) {
        String serialNumber = null;
        try {
            // Sources 1 to 3 read system properties; 0 and any other number fall through to the
            // Build serial.
            switch (source) {
                case 1:
                    serialNumber = getSystemProperty("ril.serialnumber");
                    break;
                case 2:
                    serialNumber = getSystemProperty("ro.serialno");
                    break;
                case 3:
                    serialNumber = getSystemProperty("sys.serialnumber");
                    break;
                case 0:
                default:
                    // Build.getSerial exists from Android 8 (API 26); older versions read
                    // Build.SERIAL. A SecurityException or other failure is caught below and
                    // leaves the value null.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        serialNumber = Build.getSerial();
                    } else {
                        serialNumber = Build.SERIAL;
                    }
                    break;
            }
        } catch (Exception e) {
            Timber.d(e);
        }
        // Null, from either a failed read or a property call that returned null, is reported as
        // "".
        return serialNumber != null ? serialNumber : "";
    }

    private static String getSystemProperty(String key) throws Exception {
        // SystemProperties is looked up by name and its static get(String) is invoked with a null
        // receiver. Any reflection failure propagates to getManufacturerSerialNumber, which
        // catches it.
        Class<?> systemProperties = Class.forName("android.os.SystemProperties");
        Method get = systemProperties.getMethod("get", String.class);
        return (String) get.invoke(null, key);
    }

    public static void broadcastIntent(Context context, Intent intent) {
        context.sendBroadcast(intent);
    }

    /**
     * Returns a copy of the implicit service intent aimed at the one service that matches it, or
     * null when none or more than one match.
     */
    public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
        List<ResolveInfo> matchingServices = context.getPackageManager().queryIntentServices(implicitIntent, 0);
        // A null result, no match or more than one match returns null; only a single resolved
        // service gives one component to aim at.
        if (matchingServices == null || matchingServices.size() != 1) {
            return null;
        }

        ResolveInfo service = matchingServices.get(0);
        ComponentName component = new ComponentName(service.serviceInfo.packageName, service.serviceInfo.name);
        // The copy keeps the action, extras and other fields of the implicit intent; only the
        // component is added.
        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(component);
        return explicitIntent;
    }
}
