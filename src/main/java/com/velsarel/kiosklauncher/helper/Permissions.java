/*
 * Checks and collects the runtime permissions the launcher needs, and sends the user to the system
 * screen for the write-settings grant. Both list builders check the same five permissions and
 * append only the ungranted ones to a list supplied by the caller; the Activity variant can also
 * leave out those that need a rationale. allPermissionsGranted is true only when that list is
 * empty, system settings are writable and DeviceOwner.isDeviceAdmin also returns true.
 */
package com.velsarel.kiosklauncher.helper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.velsarel.kiosklauncher.R;
import com.velsarel.kiosklauncher.util.DeviceOwner;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

@SuppressWarnings( "deprecation" )
public class Permissions {
    private static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;

    public static boolean allPermissionsGranted(Context context) {
        List<String> permissionsNeeded = new ArrayList<>();
        getPermissionsListSimple(context, permissionsNeeded);
        // All three checks must pass; an empty permission list alone is not enough.
        return permissionsNeeded.size() <= 0 && hasWriteSettingsPermissions(context) && DeviceOwner.isDeviceAdmin(context);
    }

    /**
     * The list is appended to, never cleared, so a list reused across calls can collect
     * duplicates.
     */
    public static void getPermissionsList(Context context, Activity activity, List<String> permissionsNeeded, Boolean force) {
        addPermission(context, activity, permissionsNeeded, Manifest.permission.WRITE_EXTERNAL_STORAGE, force);
        addPermission(context, activity, permissionsNeeded, Manifest.permission.READ_EXTERNAL_STORAGE, force);
        addPermission(context, activity, permissionsNeeded, Manifest.permission.ACCESS_FINE_LOCATION, force);
        addPermission(context, activity, permissionsNeeded, Manifest.permission.ACCESS_COARSE_LOCATION, force);
        addPermission(context, activity, permissionsNeeded, Manifest.permission.READ_PHONE_STATE, force);
    }

    public static void getPermissionsListSimple(Context context, List<String> permissionsNeeded) {
        addPermission(context, permissionsNeeded, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        addPermission(context, permissionsNeeded, Manifest.permission.READ_EXTERNAL_STORAGE);
        addPermission(context, permissionsNeeded, Manifest.permission.ACCESS_FINE_LOCATION);
        addPermission(context, permissionsNeeded, Manifest.permission.ACCESS_COARSE_LOCATION);
        addPermission(context, permissionsNeeded, Manifest.permission.READ_PHONE_STATE);
    }

    private static void addPermission(Context context, Activity activity, List<String> permissionsList, String permission, Boolean force) {
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true after the user has declined once
            // without choosing never to be asked again. Without force such permissions are left
            // out; with force every ungranted one is added.
            if(force || !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                permissionsList.add(permission);
            }
        }
    }

    /**
     * Variant without an Activity: every ungranted permission is added, with no rationale filter.
     */
    private static void addPermission(Context context, List<String> permissionsList, String permission) {
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
        }
    }

    public static Boolean hasWriteSettingsPermissions(Context context) {
        // Settings.System.canWrite reports the special write-settings grant, which is not a
        // runtime permission and so is checked here rather than in the lists.
        return Settings.System.canWrite(context);
    }

    public static void showWriteSettingsDialog(final Context context) {
        // Builds an AlertDialog on the given context, so the context must be able to show a
        // window, such as an Activity.
        new AlertDialog.Builder(context)
                .setTitle(R.string.permission_required)
                .setMessage(R.string.write_settings_not_granted)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Toast.makeText(context, context.getString(R.string.write_system_settings_permission_notice), Toast.LENGTH_LONG).show();

                            // The package URI opens this app's entry on the write-settings screen.
                            // If no activity handles the intent, startActivity throws and the
                            // failure toast is shown instead.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + context.getPackageName()));
                            context.startActivity(intent);
                        } catch (Exception err) {
                            Timber.d(err);
                            Toast.makeText(context, context.getString(R.string.write_system_settings_permission_notice_fail), Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

}
