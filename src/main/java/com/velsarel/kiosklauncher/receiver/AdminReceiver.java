/*
 * Handles device-admin callbacks. Enabling admin on a provisioned device runs the first-launch
 * setup. Below Android O, completing profile provisioning runs the post-provisioning operations
 * and then starts the launch intent they return.
 */
package com.velsarel.kiosklauncher.receiver;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import com.velsarel.kiosklauncher.util.DeviceOwner;
import com.velsarel.kiosklauncher.util.PostProvisioningTask;

import timber.log.Timber;

public class AdminReceiver extends DeviceAdminReceiver {
    public AdminReceiver() {
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        super.onEnabled(context, intent);
        Timber.d("onEnabled");

        if (DeviceOwner.isDeviceProvisioned(context)) {
            DeviceOwner.firstLaunch(context);
        }
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        // The system shows this text to the user when asking them to confirm removal of admin
        // rights.
        return ("Device Admin is going to be disabled.");
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
    }

    @Override
    public void onProfileProvisioningComplete(Context context, Intent intent) {
        Timber.d("onProfileProvisioningComplete");
        Timber.d("onProfileProvisioningComplete");

        // Only API levels below 26 take this path; on later levels this callback only logs.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            PostProvisioningTask task = new PostProvisioningTask(context);
            if (task.performPostProvisioningOperations(intent)) {
                Intent launch = task.getPostProvisioningLaunchIntent(intent);
                // A null launch intent means ownership was not assigned, so a long toast is shown
                // and no activity is started.
                if (launch != null)
                    context.startActivity(launch);
                else {
                    Timber.e("DeviceAdminReceiver.onProvisioningComplete() invoked, but ownership not assigned");
                    Toast.makeText(context, "Failed to become device/profile owner", Toast.LENGTH_LONG).show();
                }
            } else {
                return;
            }
        }
    }
}
