/*
 * Installs, as a queued job, an APK named after the app's own package from the app-specific
 * external files directory. The handler builds the path from that directory and the package name.
 * It posts an installation-failed AppUpdateEvent when the file is missing or the device is not
 * provisioned. Otherwise it asks DeviceOwner to install the file and posts started or failed
 * depending on the boolean returned.
 */
package com.velsarel.kiosklauncher.service;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.SafeJobIntentService;

import com.velsarel.kiosklauncher.R;
import com.velsarel.kiosklauncher.bus.AppUpdateEvent;
import com.velsarel.kiosklauncher.util.DeviceOwner;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class UpgradeJobIntentService extends SafeJobIntentService {
    static final int JOB_ID = 3000;

    public static void startActionUpgradeService(Context context) {
        enqueueWork (context, UpgradeJobIntentService.class, JOB_ID, new Intent(context, UpgradeJobIntentService.class));
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        handleActionUpgrade();
    }

    private void handleActionUpgrade() {
        String installedPackageName = getPackageName();

        if (installedPackageName == null) {
            Timber.d("There appears to be no version installed.");
            return;
        }

        // The update file is expected at the external files directory under the app's own package
        // name with an .apk suffix.
        File latestVersion = new File(getExternalFilesDir(null).toString(), installedPackageName + ".apk");
        if (!latestVersion.exists() || !DeviceOwner.isDeviceProvisioned(this)) {
            EventBus.getDefault().post(
                    new AppUpdateEvent(getString(R.string.installation_failed), false, true));
            return;
        }

        if (DeviceOwner.isDeviceProvisioned(this)) {
            // On true, the event says installation started. Completion is not signalled from here.
            if (DeviceOwner.installPackage(this, latestVersion.getPath(), installedPackageName)) {
                EventBus.getDefault().post(
                        new AppUpdateEvent(getString(R.string.installation_started), false, true));
            } else {
                EventBus.getDefault().post(
                        new AppUpdateEvent(getString(R.string.installation_failed), false, true));
            }
        }
    }
}
