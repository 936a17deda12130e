/*
 * Static helpers that, while the app is device owner, use DevicePolicyManager and PackageManager
 * to hold the device in kiosk use. They set the home and browser handlers, run lock task mode and
 * its allow-list, apply user restrictions, grant runtime permissions, install or remove packages,
 * and reboot or wipe the device. Almost every method first calls isDeviceProvisioned, which stores
 * a positive answer in PreferencesHelper, and does nothing when that check fails. Policy inputs
 * such as app lists, restriction toggles and orientation are read from the PreferencesHelper
 * singleton at call time, so it must be ready first. Install and uninstall results arrive later as
 * broadcasts aimed at this package.
 */
package com.velsarel.kiosklauncher.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.app.admin.SystemUpdateInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.UserManager;
import android.provider.Settings;
import android.view.Surface;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.velsarel.kiosklauncher.DefaultBrowserActivity;
import com.velsarel.kiosklauncher.KioskActivity;
import com.velsarel.kiosklauncher.KioskLauncher;
import com.velsarel.kiosklauncher.helper.Permissions;
import com.velsarel.kiosklauncher.helper.PreferencesHelper;
import com.velsarel.kiosklauncher.helper.StorageHelper;
import com.velsarel.kiosklauncher.model.DeviceStatusMessage;
import com.velsarel.kiosklauncher.receiver.AdminReceiver;
import com.velsarel.kiosklauncher.service.PollingJobIntentService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import timber.log.Timber;

/**
 * Holds no instance state: apart from the string constants, every member is a static method that
 * gets a fresh DevicePolicyManager and AdminReceiver ComponentName from the Context it is given.
 */
public class DeviceOwner {

    // Hands the home screen to another launcher for a while: disables our launcher, opens HOME and re-enables it after 15s
    public static void resetLauncherWithTimerWithSafetyCheck(Context context) {
        // The steps run in a fixed order: clear the persistent HOME preference, confirm another
        // enabled launcher exists, disable KioskActivity, then open HOME 500 ms later and
        // re-enable KioskActivity 15000 ms later. Both delayed steps are posted to the main looper
        // and run after this method has returned, so the context passed in must stay usable for
        // that long.
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        PackageManager pm = context.getPackageManager();
        ComponentName adminComponent = new ComponentName(context, AdminReceiver.class);
        ComponentName kioskComponent = new ComponentName(context, KioskActivity.class);

        try {
            // Clear preferred launcher activities
            try {
                // Without this clear, the persistent preference added by setDefaultLauncher would
                // keep sending HOME to our package even after KioskActivity is disabled. Any
                // failure here is only logged and the reset goes on.
                if (DeviceOwner.isDeviceProvisioned(context)) {
                    dpm.clearPackagePersistentPreferredActivities(adminComponent, kioskComponent.getPackageName());
                    Timber.d("Cleared preferred launcher activities");
                }
            } catch (Exception e) {
                Timber.e(e, "Failed to clear preferred activities");
            }

            // Check for alternate launcher
            boolean hasOtherLauncher = false;
            try {
                Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                homeIntent.addCategory(Intent.CATEGORY_HOME);
                List<ResolveInfo> launchers = pm.queryIntentActivities(homeIntent, 0);
                for (ResolveInfo resolveInfo : launchers) {
                    // A launcher counts only if it is in another package and its activity is
                    // flagged enabled, so our own KioskActivity never satisfies the check. If the
                    // query throws, hasOtherLauncher stays false and the reset aborts.
                    if (!resolveInfo.activityInfo.packageName.equals(context.getPackageName()) && resolveInfo.activityInfo.enabled) {
                        hasOtherLauncher = true;
                        break;
                    }
                }
            } catch (Exception e) {
                Timber.e(e, "Error while checking for other launchers");
            }

            // The method aborts before anything is disabled, so the device is never left with no
            // HOME handler. The preferred activities cleared above stay cleared. The home-app
            // settings screen is opened only on Android P or later.
            if (!hasOtherLauncher) {
                Timber.w("No other enabled launchers found. Aborting launcher reset.");
                try {
                    Toast.makeText(
                        context.getApplicationContext(),
                        "No other launchers available. Cannot reset.",
                        Toast.LENGTH_LONG
                    ).show();
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                        Intent intent = new Intent(Settings.ACTION_HOME_SETTINGS);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        Timber.d("Launched ACTION_HOME_SETTINGS");
                    }
                } catch (Exception e) {
                    Timber.e(e);
                }
                return;
            }

            // Disable self component
            try {
                // DONT_KILL_APP keeps this process alive through the change, which the two Handler
                // callbacks posted below depend on to run at all.
                pm.setComponentEnabledSetting(
                    kioskComponent,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
                );
                Timber.d("Launcher component disabled");
            } catch (Exception e) {
                Timber.e(e, "Failed to disable launcher component");
            }

            // Launch HOME intent after delay
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // Runs 500 ms after the disable. FLAG_ACTIVITY_NEW_TASK is needed because context
                // need not be an Activity. If no activity can take HOME, a toast is shown and
                // nothing is logged.
                try {
                    Intent openHome = new Intent(Intent.ACTION_MAIN);
                    openHome.addCategory(Intent.CATEGORY_HOME);
                    openHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(openHome);
                    Timber.d("Launched HOME intent");
                } catch (Exception e) {
                    Toast.makeText(
                        context.getApplicationContext(),
                        "No launcher available to open home screen.",
                        Toast.LENGTH_LONG
                    ).show();
                }
            }, 500);

            // Re-enable launcher after 15s
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // Runs 15000 ms after the post whether or not the HOME launch worked, so the other
                // launcher holds the home screen only for that window. It restores the component
                // but does not add back the persistent HOME preference.
                try {
                    pm.setComponentEnabledSetting(
                        kioskComponent,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP
                    );
                    Timber.d("Launcher component re-enabled");
                } catch (Exception e) {
                    Timber.e(e, "Failed to re-enable launcher component");
                }
            }, 15000);

        } catch (Exception e) {
            Timber.e(e, "Top-level failure in launcher reset");
        }
    }

    /**
     * Broadcast actions for install and uninstall results. The IntentSenders built below target
     * this package with these exact strings, so a receiver must register for the same values to
     * see any outcome.
     */
    public static final String ACTION_INSTALL_COMPLETE = "com.velsarel.kiosklauncher.INSTALL_COMPLETE";
    public static final String ACTION_UNINSTALL_COMPLETE = "com.velsarel.kiosklauncher.UNINSTALL_COMPLETE";
    /**
     * Extra put on the uninstall result broadcast so the receiver can tell which package the
     * status belongs to.
     */
    public static final String EXTRA_CUSTOM_PACKAGE_NAME = "com.velsarel.kiosklauncher.extra.PACKAGE_NAME";
    public static final String SEARCH_SUGGESTIONS_PACKAGE = "com.android.settings.intelligence";

    // check if app is device admin
    public static boolean isDeviceAdmin(Context context) {
        // True only while AdminReceiver is an active admin, which is weaker than device owner;
        // that is why most methods here check isDeviceProvisioned instead. Any exception,
        // including a null service, yields false.
        try {
            ComponentName deviceAdmin = new ComponentName(context, AdminReceiver.class);
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            return devicePolicyManager.isAdminActive(deviceAdmin);
        } catch (Exception e) {
            Timber.d(e);
            return false;
        }
    }

    // check if app is set as device owner
    public static boolean isDeviceProvisioned(Context context) {
        // Fast path: once true has been stored, it is returned without asking the system again.
        // Only a positive result is saved, so a false answer queries DevicePolicyManager again on
        // every call.
        boolean isProvisioned = PreferencesHelper.getInstance().getIsDeviceProvisioned();
        if (!isProvisioned) {
            try {
                ComponentName deviceAdmin = new ComponentName(context, AdminReceiver.class);
                DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                // Both conditions are needed: the receiver must be an active admin and this
                // package must be the device owner.
                if (devicePolicyManager.isAdminActive(deviceAdmin) && devicePolicyManager.isDeviceOwnerApp(context.getPackageName())) {
                    isProvisioned = true;
                    PreferencesHelper.getInstance().setIsDeviceProvisioned(true);
                }
            } catch (Exception e) {
                Timber.d(e);
            }
        }
        return isProvisioned;
    }

    // check if kiosk lock task mode is allowed
    public static boolean isLockTaskModeSupported(Context context) {
        // Lock task support is judged the same way as provisioning; no separate capability check
        // is made.
        return isDeviceProvisioned(context);
    }

    // set the default launcher to our kiosk
    public static boolean setDefaultLauncher(Context context) {
        // Returns true only when a new persistent HOME preference was actually added. It returns
        // false when not provisioned, when the package name from AppState.getDefaultLauncher
        // already equals ours, or when any call throws, including a null returned by AppState.
        if (isDeviceProvisioned(context)) {
            try {
                if (!AppState.getDefaultLauncher(context).equals(context.getPackageName())) {
                    ComponentName deviceAdmin = new ComponentName(context, AdminReceiver.class);
                    DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                    // ACTION_MAIN with the DEFAULT and HOME categories is what a home-button press
                    // resolves. A persistent preferred activity makes KioskActivity handle it
                    // without a chooser until resetDefaultLauncher or
                    // resetLauncherWithTimerWithSafetyCheck clears it.
                    IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MAIN);
                    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                    intentFilter.addCategory(Intent.CATEGORY_HOME);
                    devicePolicyManager.addPersistentPreferredActivity(deviceAdmin, intentFilter, new ComponentName(context, KioskActivity.class));
                    return true;
                }
            } catch (Exception e) {
                Timber.d(e);
            }
        }
        return false;
    }

    // set the default browser to DefaultBrowserActivity
    public static boolean setDefaultBrowser(Context context) {
        // Unlike setDefaultLauncher, this adds the preference on every provisioned call without
        // checking the current default. It returns true as soon as the DevicePolicyManager call
        // does not throw.
        if (isDeviceProvisioned(context)) {
            try {
                ComponentName deviceAdmin = new ComponentName(context, AdminReceiver.class);
                DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                // Matches VIEW intents for the http, https, about and javascript schemes, so links
                // the system resolves through this filter go to DefaultBrowserActivity instead of
                // a chooser.
                IntentFilter intentFilter = new IntentFilter(Intent.ACTION_VIEW);
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                intentFilter.addCategory(Intent.CATEGORY_BROWSABLE);
                intentFilter.addCategory(Intent.CATEGORY_APP_BROWSER);
                intentFilter.addDataScheme("http");
                intentFilter.addDataScheme("https");
                intentFilter.addDataScheme("about");
                intentFilter.addDataScheme("javascript");
                devicePolicyManager.addPersistentPreferredActivity(deviceAdmin, intentFilter, new ComponentName(context, DefaultBrowserActivity.class));
                return true;
            } catch (Exception e) {
                Timber.d(e);
            }
        }
        return false;
    }

    /**
     * Fires a plain HOME intent, so whichever activity holds the HOME preference receives it. Only
     * RuntimeExceptions, such as a missing handler, are caught.
     */
    public static void startDefaultLauncher(Context context) {
        try {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(startMain);
        } catch (RuntimeException e) {
            Timber.d(e);
        }
    }

    /**
     * Clears by package, so both the HOME preference and the browser preference added here are
     * removed together. There is no try block, so DevicePolicyManager exceptions reach the caller.
     */
    public static void resetDefaultLauncher(Context context) {
        if (isDeviceProvisioned(context)) {
            ComponentName deviceAdmin = new ComponentName(context, AdminReceiver.class);
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            devicePolicyManager.clearPackagePersistentPreferredActivities(deviceAdmin, context.getApplicationContext().getPackageName());
        }
    }

    /**
     * With toggle true, the allow-list is first rebuilt through setLockTaskPackages(null), which
     * always includes our package, so isLockTaskPermitted can pass and startLockTask can pin.
     * startLockTask is skipped when some lock task mode is already active. With toggle false, only
     * stopLockTask is called and the allow-list is left as it is.
     */
    public static void startKioskMode(Activity activity, boolean toggle) {
        if (isDeviceProvisioned(activity)) {
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName deviceAdmin = new ComponentName(activity, AdminReceiver.class);
            try {
                if (toggle) {
                    DeviceOwner.setLockTaskPackages(activity, null);
                }
                ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                if (devicePolicyManager.isLockTaskPermitted(activity.getPackageName())) {
                    if (toggle) { // set kiosk
                        if (am.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_NONE) {
                            activity.startLockTask();
                        }
                    } else {
                        activity.stopLockTask();
                    }
                }
                // Lock task features exist from API 28, and greater than O_MR1 is the same test.
                // HOME is always in the base set, which OVERVIEW and NOTIFICATIONS require.
                // Example: recents shown, dialogs hidden, notifications not prevented gives
                // SYSTEM_INFO|HOME|KEYGUARD|OVERVIEW|NOTIFICATIONS.
                if (toggle && Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                    // remove some of the status bar items
                    int lockTaskFlags = DevicePolicyManager.LOCK_TASK_FEATURE_SYSTEM_INFO | DevicePolicyManager.LOCK_TASK_FEATURE_HOME | DevicePolicyManager.LOCK_TASK_FEATURE_KEYGUARD;
                    if (PreferencesHelper.getInstance().showRecentsButton()) {
                        lockTaskFlags |= DevicePolicyManager.LOCK_TASK_FEATURE_OVERVIEW;
                    }
                    if (!PreferencesHelper.getInstance().hideSystemDialogs()) {
                        lockTaskFlags |= DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS;
                    }
                    if (!PreferencesHelper.getInstance().preventNotificationAccess()) {
                        lockTaskFlags |= DevicePolicyManager.LOCK_TASK_FEATURE_NOTIFICATIONS;
                    }
                    devicePolicyManager.setLockTaskFeatures(deviceAdmin, lockTaskFlags);
                }
            } catch (IllegalArgumentException ex) {
                Timber.d(ex);
                throw ex;
            } catch (Exception ex) {
                Timber.d(ex);
            }
        }
    }

    /**
     * Puts every package that can handle the intent on the lock task allow-list, so the app can
     * come to the front while the device is pinned. The resolved default and all query matches are
     * joined. Example: default A with matches A and B gives [A, A, B], and setLockTaskPackages
     * later removes the duplicate.
     */
    public static void handleLockTaskPermitForIntent(Context context, Intent intent) {
        try {
            if (isDeviceProvisioned(context)) {
                List<String> allowedPackages = new ArrayList<>();
                ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, 0);
                if (resolveInfo != null) {
                    allowedPackages.add(resolveInfo.activityInfo.packageName);
                }

                List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(intent, 0);
                for (ResolveInfo matchingActivity : resolveInfos) {
                    allowedPackages.add(matchingActivity.activityInfo.packageName);
                }

                // If nothing resolves, the current allow-list is left unchanged instead of being
                // rebuilt without extras.
                if (allowedPackages.size() > 0) {
                    DeviceOwner.setLockTaskPackages(context, allowedPackages.toArray(new String[0]));
                }
            }
        } catch (Exception ex) {
            Timber.d(ex);
        }
    }

    /**
     * Replaces the whole allow-list: it is rebuilt from the visible, allowed and in-folder app
     * preferences, our package, the setup wizard package and the extra packages. Extras from an
     * earlier call drop out unless passed again. Example: visible [a,b], allowed [b], packages [c]
     * gives [a,b,self,setup wizard,c], since distinct keeps first-seen order. There is no try
     * block here.
     */
    public static void setLockTaskPackages(Context context, String[] packages) {
        if (isDeviceProvisioned(context)) {
            ComponentName deviceAdmin = new ComponentName(context, AdminReceiver.class);
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            String[] visibleApps = PreferencesHelper.getInstance().getVisibleApps();
            String[] allowedApps = PreferencesHelper.getInstance().getAllowedApps();
            String[] appsInFolders = PreferencesHelper.getInstance().getAppsInFolders();
            List<String> allowedPackages = new ArrayList<>();
            if (visibleApps != null) {
                Collections.addAll(allowedPackages, visibleApps);
            }
            if (allowedApps != null) {
                Collections.addAll(allowedPackages, allowedApps);
            }
            if (appsInFolders != null) {
                Collections.addAll(allowedPackages, appsInFolders);
            }
            // Our package must always be in the list; without it isLockTaskPermitted in
            // startKioskMode would be false and the kiosk could not pin itself.
            allowedPackages.add(context.getPackageName());
            allowedPackages.add("com.google.android.setupwizard");
            if (packages != null) {
                Collections.addAll(allowedPackages, packages);
            }
            devicePolicyManager.setLockTaskPackages(deviceAdmin, allowedPackages.stream().distinct().toArray(String[]::new));
        }
    }

    /**
     * Returns the package of the activity the intent resolves to. When nothing resolves, the null
     * ResolveInfo throws a NullPointerException, which is caught, and null is returned.
     */
    public static String getLockTaskPackageForIntent(Context context, Intent intent) {
        try {
            ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, 0);
            return resolveInfo.activityInfo.packageName;
        } catch (Exception ex) {
            Timber.d(ex);
        }
        return null;
    }
    
    /**
     * Entry point used by firstLaunch; it simply delegates to grantRuntimeDangerousPermissions.
     */
    public static void grantPermissions(Context context) {
        grantRuntimeDangerousPermissions(context);
    }

    /**
     * Reads our own manifest's requested permissions and, acting as device owner, force-grants
     * each one not yet granted whose base protection level is dangerous. A grant set this way is
     * fixed by policy, so the user cannot revoke it in settings. Each permission fails on its own:
     * a failure is logged and the loop goes on.
     */
    public static void grantRuntimeDangerousPermissions(Context context) {
        DevicePolicyManager dpm =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(context, AdminReceiver.class);
        PackageManager pm = context.getPackageManager();
        String self = context.getPackageName();
    
        try {
            // API 33 added the PackageInfoFlags overload and deprecated the int-flags form, so the
            // call is picked by SDK level.
            PackageInfo pi = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU
                ? pm.getPackageInfo(self, PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS))
                : pm.getPackageInfo(self, PackageManager.GET_PERMISSIONS);
    
            // An app that requests no permissions reports requestedPermissions as null, not as an
            // empty array.
            if (pi.requestedPermissions == null) return;
    
            for (String perm : pi.requestedPermissions) {
                // Skip already granted
                if (ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED) continue;
    
                PermissionInfo info;
                try {
                    info = pm.getPermissionInfo(perm, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    // If system cannot resolve the permission name, skip
                    continue;
                }
    
                // Extract base protection level
                int baseProtection = info.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE;
    
                // Only DANGEROUS permissions are eligible
                if (baseProtection == PermissionInfo.PROTECTION_DANGEROUS) {
                    // Masking removes the flag bits first, so a dangerous permission that also
                    // carries extra flags still passes the check. A false result means
                    // DevicePolicyManager refused the grant, which is logged without throwing.
                    try {
                        boolean ok = dpm.setPermissionGrantState(
                                admin, self, perm, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
                        if (!ok) {
                            Timber.w("DPM did not grant: %s", perm);
                        }
                    } catch (Exception e) {
                        Timber.d(e, "Grant failed: %s", perm);
                    }
                }
            }
        } catch (Exception e) {
            Timber.d(e, "Permission pass failed");
        }
    }

    /**
     * Sets the device-wide default answer to runtime permission requests from any app, either
     * AUTO_GRANT or PROMPT, taken from the autoGrantPermissions preference. The current policy is
     * read first, so DevicePolicyManager is written only when the value changes.
     */
    public static void setPermissionsPolicy(Context context) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName adminComponent = new ComponentName(context, AdminReceiver.class);

        try {
            if (PreferencesHelper.getInstance().autoGrantPermissions()) {
                if (devicePolicyManager.getPermissionPolicy(adminComponent) != DevicePolicyManager.PERMISSION_POLICY_AUTO_GRANT) {
                    devicePolicyManager.setPermissionPolicy(adminComponent, DevicePolicyManager.PERMISSION_POLICY_AUTO_GRANT);
                }
            } else if (!PreferencesHelper.getInstance().autoGrantPermissions()) {
                if (devicePolicyManager.getPermissionPolicy(adminComponent) != DevicePolicyManager.PERMISSION_POLICY_PROMPT) {
                    devicePolicyManager.setPermissionPolicy(adminComponent, DevicePolicyManager.PERMISSION_POLICY_PROMPT);
                }
            }
        } catch (Exception ex) {
            Timber.d(ex);
        }
    }

    // get the WiFi MAC address
    public static String getWiFiMacAddress(Context context) {
        // getWifiMacAddress is a device-owner call. Not being provisioned or any exception returns
        // null.
        if (isDeviceProvisioned(context)) {
            try {
                ComponentName deviceAdmin = new ComponentName(context, AdminReceiver.class);
                DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                return devicePolicyManager.getWifiMacAddress(deviceAdmin);
            } catch (Exception ex) {
                Timber.d(ex);
            }
        }
        return null;
    }

    // reboot the device
    public static void rebootDevice(Context context) {
        // Reboots at once. There is no try block, so a SecurityException, or an
        // IllegalStateException raised while a call is active, reaches the caller.
        if (isDeviceProvisioned(context)) {
            ComponentName deviceAdmin = new ComponentName(context, AdminReceiver.class);
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            devicePolicyManager.reboot(deviceAdmin);
        }
    }

    // wipe the device data
    public static void wipeDevice(Context context) {
        // The wipe call is chosen by SDK level: wipeDevice on API 34 and later, wipeData with a
        // reason string on API 28 and later, and plain wipeData below that. Flags of 0 ask for no
        // extra wipes, such as external storage. No exception is caught.
        if (isDeviceProvisioned(context)) {
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                devicePolicyManager.wipeDevice(0);
            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                devicePolicyManager.wipeData(0, "Requested by Device Admin");
            } else {
                devicePolicyManager.wipeData(0);
            }
        }
    }

    /**
     * Checks isDeviceAdmin instead of isDeviceProvisioned, because lockNow needs only an active
     * admin. lockNow locks the device and turns the screen off at once.
     */
    public static void turnScreenOff(Context context) {
        if (DeviceOwner.isDeviceAdmin(context)) {
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            devicePolicyManager.lockNow();
        }
    }

    public static void firstLaunch(Context context) {
        // set/remove some settings that can only be performed by device owner
        if (isDeviceProvisioned(context)) {
            // The three device-owner steps run in order with no try block, so an exception from
            // the secure setting or the restriction clear stops the later steps, including the
            // permission grant.
            ComponentName deviceAdmin = new ComponentName(context, AdminReceiver.class);
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

            // skip show first use hints
            devicePolicyManager.setSecureSetting(deviceAdmin, Settings.Secure.SKIP_FIRST_USE_HINTS, "1");

            // no longer require app verification
            devicePolicyManager.clearUserRestriction(deviceAdmin, UserManager.ENSURE_VERIFY_APPS);

            // grant the app's requested runtime permissions
            DeviceOwner.grantPermissions(context);
        }
    }

    /**
     * Hands the key and value straight to DevicePolicyManager.setSystemSetting, which accepts only
     * a small set of system settings and throws for others. Nothing is caught here.
     */
    public static void setSystemSetting(Context context, String setting, String value) {
        if (isDeviceProvisioned(context)) {
            ComponentName deviceAdmin = new ComponentName(context, AdminReceiver.class);
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            devicePolicyManager.setSystemSetting(deviceAdmin, setting, value);
        }
    }

    public static void setWiFiEnabled(Context context, boolean enabled) {
        if (isDeviceProvisioned(context)) {
            ComponentName deviceAdmin = new ComponentName(context, AdminReceiver.class);
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        }
    }

    // needs the write settings permission
    public static void setOrientation(Context context) {
        // Writes the global rotation settings, which needs WRITE_SETTINGS permission, not device
        // owner. Each fixed orientation turns off auto-rotate and sets USER_ROTATION, and any
        // other value turns auto-rotate back on. The preference is upper-cased first, so "reverse
        // landscape" matches and maps to ROTATION_270.
        if (Permissions.hasWriteSettingsPermissions(context)) {
            try {
                if (PreferencesHelper.getInstance().getOrientation().toUpperCase().equals("LANDSCAPE")) {
                    Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
                    Settings.System.putInt(context.getContentResolver(), Settings.System.USER_ROTATION, Surface.ROTATION_90);
                } else if (PreferencesHelper.getInstance().getOrientation().toUpperCase().equals("REVERSE LANDSCAPE")) {
                    Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
                    Settings.System.putInt(context.getContentResolver(), Settings.System.USER_ROTATION, Surface.ROTATION_270);
                } else if (PreferencesHelper.getInstance().getOrientation().toUpperCase().equals("PORTRAIT")) {
                    Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
                    Settings.System.putInt(context.getContentResolver(), Settings.System.USER_ROTATION, Surface.ROTATION_0);
                } else if (PreferencesHelper.getInstance().getOrientation().toUpperCase().equals("REVERSE PORTRAIT")) {
                    Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
                    Settings.System.putInt(context.getContentResolver(), Settings.System.USER_ROTATION, Surface.ROTATION_180);
                } else {
                    Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
                }
            } catch (Exception ex) {
                Timber.d(ex);
            }
        }
    }

    // enable or disable the status bar
    public static void setStatusBarDisabled(Context context, boolean disable) {
        // setStatusBarDisabled blocks the status bar pull-down, including notifications and quick
        // settings. Its boolean result is ignored and exceptions are not caught.
        if (isDeviceProvisioned(context)) {
            ComponentName deviceAdmin = new ComponentName(context, AdminReceiver.class);
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            devicePolicyManager.setStatusBarDisabled(deviceAdmin, disable);
        }
    }

    // queries if status bar disable state can be set
    public static boolean canStatusBarBeDisabled(Context context) {
        // Uses the same test as isDeviceProvisioned; no separate capability is queried.
        return isDeviceProvisioned(context);
    }

    // enable or disable the key guard, also known as the lock screen
    public static void disableKeyGuard(Context context) {
        // Applies the disableLockScreen preference as it stands, so with that preference false the
        // same call turns the keyguard back on. setKeyguardDisabled returns false, ignored here,
        // when a secure lock such as a PIN is set.
        if (isDeviceProvisioned(context)) {
            ComponentName deviceAdmin = new ComponentName(context, AdminReceiver.class);
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            devicePolicyManager.setKeyguardDisabled(deviceAdmin, PreferencesHelper.getInstance().disableLockScreen());
        }
    }

    /**
     * Same effect as turnScreenOff, but requires device owner instead of only an active admin.
     */
    public static void lockNow(Context context) {
        if (isDeviceProvisioned(context)) {
            ComponentName deviceAdmin = new ComponentName(context, AdminReceiver.class);
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            devicePolicyManager.lockNow();
        }
    }

    /**
     * Reapplies every restriction from the current preferences on each call, so one call both adds
     * and clears. Preferences named as enabled features are inverted first. Example:
     * volumeControlsEnabled false adds DISALLOW_ADJUST_VOLUME. The error-dialog restriction needs
     * API 28 and the Bluetooth restriction API 26.
     */
    public static void setUserRestrictions(Context context) {
        setUserRestriction(context, UserManager.DISALLOW_SAFE_BOOT, PreferencesHelper.getInstance().disableSafeMode());
        setUserRestriction(context, UserManager.DISALLOW_FACTORY_RESET, PreferencesHelper.getInstance().disableFactoryReset());
        setUserRestriction(context, UserManager.DISALLOW_DEBUGGING_FEATURES, PreferencesHelper.getInstance().disableUsbDebugging());
        setUserRestriction(context, UserManager.DISALLOW_ADJUST_VOLUME, !PreferencesHelper.getInstance().volumeControlsEnabled());
        setUserRestriction(context, UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA, !PreferencesHelper.getInstance().physicalMediaEnabled());
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            setUserRestriction(context, UserManager.DISALLOW_SYSTEM_ERROR_DIALOGS, PreferencesHelper.getInstance().suppressErrorDialogs());
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            setUserRestriction(context, UserManager.DISALLOW_BLUETOOTH, !PreferencesHelper.getInstance().bluetoothEnabled());
        }
        // When WiFi state is not controlled, the WiFi config restriction is cleared explicitly, so
        // a block left from an earlier controlled state does not stay in force.
        if (PreferencesHelper.getInstance().controlWiFiState()) {
            setUserRestriction(context, UserManager.DISALLOW_CONFIG_WIFI, !PreferencesHelper.getInstance().wifiEnabled());
        } else {
            setUserRestriction(context, UserManager.DISALLOW_CONFIG_WIFI, false);
        }
    }

    /**
     * Here enabled means the restriction is in force and is added; false clears it. When not
     * provisioned this does nothing, and DevicePolicyManager exceptions are not caught.
     */
    private static void setUserRestriction(Context context, String restriction, boolean enabled) {
        if (isDeviceProvisioned(context)) {
            ComponentName deviceAdmin = new ComponentName(context, AdminReceiver.class);
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (enabled) {
                devicePolicyManager.addUserRestriction(deviceAdmin, restriction);
            } else {
                devicePolicyManager.clearUserRestriction(deviceAdmin, restriction);
            }
        }
    }

    /**
     * A hidden package stays installed with its data but cannot be launched or seen; passing false
     * shows it again. Exceptions are only logged.
     */
    public static void setApplicationHidden(Context context, String packageName, boolean hidden) {
        if (isDeviceProvisioned(context)) {
            try {
                ComponentName deviceAdmin = new ComponentName(context, AdminReceiver.class);
                DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                devicePolicyManager.setApplicationHidden(deviceAdmin, packageName, hidden);
            } catch (Exception ex) {
                Timber.d(ex);
            }
        }
    }

    /**
     * True only when getPendingSystemUpdate, available from API 26, returns any update info. Older
     * SDK levels and non-provisioned devices always report false.
     */
    public static boolean isSystemUpdatePending(Context context) {
        if (isDeviceProvisioned(context)) {
            ComponentName deviceAdmin = new ComponentName(context, AdminReceiver.class);
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                SystemUpdateInfo systemUpdateInfo = devicePolicyManager.getPendingSystemUpdate(deviceAdmin);
                if (systemUpdateInfo != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Starts an asynchronous data clear on the AsyncTask thread pool for each package in the
     * clear-data preference and returns before any of them finishes. The listener only logs the
     * package name. Nothing happens below API 28 or when the list is null.
     */
    public static void clearApplicationData(Context context) {
        if (isDeviceProvisioned(context)) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                ComponentName deviceAdmin = new ComponentName(context, AdminReceiver.class);
                DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                String[] packages = PreferencesHelper.getInstance().getClearDataApps();
                if (packages == null) return;
                for (String packageName : packages) {
                    devicePolicyManager.clearApplicationUserData(deviceAdmin, packageName, AsyncTask.THREAD_POOL_EXECUTOR, new DevicePolicyManager.OnClearApplicationUserDataListener() {
                        @Override
                        public void onApplicationUserDataCleared(String clearedPackageName, boolean succeeded) {
                            Timber.d("App data cleared %s", clearedPackageName);
                        }
                    });
                }
            }
        }
    }

    /**
     * launchIntent is started from the listener on the pool thread, and only after the clear
     * reports success; a failed clear launches nothing. Below API 28 or when not provisioned,
     * neither the clear nor the launch happens.
     */
    public static void clearApplicationDataAndLaunch(Activity activity, String packageName, Intent launchIntent) {
        if (isDeviceProvisioned(activity)) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                ComponentName deviceAdmin = new ComponentName(activity, AdminReceiver.class);
                DevicePolicyManager devicePolicyManager = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
                devicePolicyManager.clearApplicationUserData(deviceAdmin, packageName, AsyncTask.THREAD_POOL_EXECUTOR, new DevicePolicyManager.OnClearApplicationUserDataListener() {
                    @Override
                    public void onApplicationUserDataCleared(String clearedPackageName, boolean succeeded) {
                        if (succeeded) {
                            activity.startActivity(launchIntent);
                        }
                        Timber.d("App data cleared %s", clearedPackageName);
                    }
                });
            }
        }
    }
    
    /**
     * Streams the APK into a full-install PackageInstaller session and commits it. A true result
     * means only that the commit was submitted; success or failure arrives later as the
     * ACTION_INSTALL_COMPLETE broadcast. Any exception abandons the session and returns false.
     */
    public static boolean installPackage(Context context, String apkPath, String packageName) {
        FileInputStream inputStream = null;
        OutputStream out = null;
        PackageInstaller.Session session = null;
        try {
            File apk = new File(apkPath);
            inputStream = new FileInputStream(apk);

            PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(packageName);

            int sessionId = packageInstaller.createSession(params);

            session = packageInstaller.openSession(sessionId);
            // Offset 0 with length -1 opens a stream of unknown length; packageName here only
            // names the entry inside the session.
            out = session.openWrite(packageName, 0, -1);

            byte[] buffer = new byte[65536]; // 64KB
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }

            // fsync flushes the written bytes to storage, and both streams are closed before
            // commit, because the session cannot be committed while a write stream is still open.
            // The finally block closes them again, which has no further effect.
            session.fsync(out);
            inputStream.close();
            out.close();

            IntentSender intentSender = createInstallIntentSender(context, sessionId);
            session.commit(intentSender);
            session.close();
            return true;

        } catch (Exception e) {
            Timber.d(e);
            // A session that fails is dropped with its storage
            if (session != null) session.abandon();
        } finally {
            try {
                if (inputStream != null) inputStream.close();
                if (out != null) out.close();
            } catch (IOException e) {
                Timber.e(e);
            }
        }
        return false;
    }

    /**
     * Builds the result callback for one install session. The broadcast is limited to our package,
     * and the session id is the request code, so two installs running at once get separate
     * PendingIntents instead of sharing one.
     */
    private static IntentSender createInstallIntentSender(Context context, int sessionId) {
        Intent intent = new Intent(ACTION_INSTALL_COMPLETE);
        intent.setPackage(context.getPackageName());

        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;

        // FLAG_MUTABLE is required from API 31 because the installer fills the status extras into
        // this intent. FLAG_UPDATE_CURRENT refreshes the extras if a matching PendingIntent
        // already exists.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, sessionId, intent, flags);
        return pendingIntent.getIntentSender();
    }
    
    /**
     * Sends an "uninstalling" status message through PollingJobIntentService before asking
     * PackageInstaller to remove the package. The outcome arrives later as
     * ACTION_UNINSTALL_COMPLETE, and this method returns without waiting.
     */
    public static void uninstallPackage(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        PackageInstaller packageInstaller = pm.getPackageInstaller();

        // Send "uninstalling" status message
        PollingJobIntentService.sendDeviceStatusMessage(
                KioskLauncher.getInstance().getApplicationContext(),
                new DeviceStatusMessage(
                        "uninstalling",
                        "Uninstalling " + packageName,
                        "applicationinstallstatus",
                        packageName
                )
        );

        packageInstaller.uninstall(packageName, createUninstallIntentSender(context, packageName));
    }

    /**
     * Uses the same flag rules as the install sender. The package name is also put in
     * EXTRA_CUSTOM_PACKAGE_NAME, because the uninstall result alone would not tell the receiver
     * which request it answers.
     */
    private static IntentSender createUninstallIntentSender(Context context, String packageName) {
        int flags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        Intent intent = new Intent(ACTION_UNINSTALL_COMPLETE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_CUSTOM_PACKAGE_NAME, packageName);

        // packageName.hashCode() is the request code, so each package gets its own PendingIntent.
        // Two names with the same hash would share one, and UPDATE_CURRENT would replace its extra
        // with the later name.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, packageName.hashCode(), intent, flags);
        return pendingIntent.getIntentSender();
    }

    /**
     * Reads a certificate file from the kiosk storage root and installs it as a trusted CA for the
     * device. A missing file or a read error is only logged.
     */
    public static void installCaCertificate(Context context) {

        if (isDeviceProvisioned(context)) {

            ComponentName admin = new ComponentName(context, AdminReceiver.class);
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            FileInputStream fin = null;
            try {
                String fileName = StorageHelper.getKioskStorageDirectory(StorageHelper.ROOTDIR) + "testca.cer";
                File file = new File(fileName);
                fin = new FileInputStream(file);
                byte[] certRawBytes = new byte[fin.available()];
                fin.read(certRawBytes);

                // hasCaCertInstalled compares the raw bytes, so the install is skipped when that
                // exact certificate is already present. A false result from installCaCert is
                // logged only.
                if (devicePolicyManager.hasCaCertInstalled(admin, certRawBytes)) {
                    //Cert already installed
                    Timber.d("Certificate already installed");
                } else {
                    if (!devicePolicyManager.installCaCert(admin, certRawBytes)) {
                        //failed to install
                        Timber.d("Failed to install certificate");
                    }
                }

            } catch (FileNotFoundException e) {
                Timber.d("Failed to install certificate (file not found)");
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                Timber.d("Failed to install certificate");
            }
        }
    }

    /**
     * Builds the managed configuration that the given browser package reads as its policy: an
     * allow-list of three fixed hosts, a block-everything entry so only those hosts load, a fixed
     * homepage, and sign-in, incognito, bookmark editing, password saving and address autofill
     * switched off. setApplicationRestrictions replaces any bundle set before.
     */
    public static void setChromeRestrictions(Context context) {
        if (DeviceOwner.isDeviceProvisioned(context)) {
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName admin = new ComponentName(context, AdminReceiver.class);
            Bundle bundle = new Bundle();
            String[] allowedHosts = new String[3];
            allowedHosts[0] = "google.com";
            allowedHosts[1] = "bbc.co.uk";
            allowedHosts[2] = "test.com";

            List<String> list = new ArrayList<String>();
            Collections.addAll(list, allowedHosts);

            // Produces a JSON-style array body. Example: hosts x and y become "x", "y" with
            // quotes, which the next lines wrap in brackets to give ["x", "y"].
            String quotedHosts = list.stream().map(element -> "\"" + element + "\"").collect(Collectors.joining(", "));

            // Each list and homepage value is written under two key names, so the browser finds it
            // under whichever of the two it reads.
            bundle.putString("URLAllowlist", "[" + quotedHosts + "]");
            bundle.putString("URLWhitelist", "[" + quotedHosts + "]");

            bundle.putString("URLBlacklist", "[\"*\"]");
            bundle.putString("URLBlocklist", "[\"*\"]");

            bundle.putString("Homepage", "https://www.bbc.co.uk");
            bundle.putString("HomepageLocation", "https://www.bbc.co.uk");

            // Disable browser sign-in and incognito mode
            bundle.putInt("BrowserSignin", 0);
            bundle.putInt("IncognitoModeAvailability", 1);

            // Disable bookmark editing, password manager and address autofill
            bundle.putBoolean("EditBookmarksEnabled", false);
            bundle.putBoolean("PasswordManagerEnabled", false);
            bundle.putBoolean("AutofillAddressEnabled", false);

            // Set above restrictions in Chrome browser
            devicePolicyManager.setApplicationRestrictions(admin, "com.android.chrome", bundle);
        }
    }

    /**
     * Passing null removes all managed configuration this admin set for that package, undoing
     * everything setChromeRestrictions applied.
     */
    public static void clearChromeRestrictions(Context context) {
        if (DeviceOwner.isDeviceProvisioned(context)) {
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName admin = new ComponentName(context, AdminReceiver.class);
            // Clear Chrome restrictions
            devicePolicyManager.setApplicationRestrictions(admin, "com.android.chrome", null);
        }
    }
}
