package com.velsarel.kiosklauncher.util;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;

import com.velsarel.kiosklauncher.azure.RemoteCommunication;
import com.velsarel.kiosklauncher.helper.LicenceHelper;
import com.velsarel.kiosklauncher.helper.PreferencesHelper;
import com.velsarel.kiosklauncher.provisioning.AdminPolicyComplianceActivity;
import com.velsarel.kiosklauncher.service.DownloadJobIntentService;
import com.velsarel.kiosklauncher.service.InstallJobIntentService;
import com.velsarel.kiosklauncher.worker.PollingWorker;

import timber.log.Timber;

/**
 * One-time setup after device-owner provisioning, driven by the admin extras bundle in the
 * provisioning intent.
 */
public class PostProvisioningTask {

    private final DevicePolicyManager mDevicePolicyManager;
    private final Context mContext;

    public PostProvisioningTask(Context context) {
        mContext = context;
        mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * Returns false if setup already ran and true otherwise, including when reading the extras
     * fails partway.
     */
    public boolean performPostProvisioningOperations(Intent intent) {

        //Post provisioning only runs once
        boolean performPostProvisioning = !PreferencesHelper.getInstance().isPostProvisioningComplete();
        if (!performPostProvisioning) return false;

        //Set post provisioning complete now so it doesn't get called again!
        PreferencesHelper.getInstance().setPostProvisioningComplete();
        // These run before the extras are read, so they happen even if the extras bundle is
        // absent.
        DeviceOwner.setDefaultLauncher(mContext);
        DeviceOwner.firstLaunch(mContext);

        try {

            //get extras from intent
            PersistableBundle extras = intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
            // A missing extras bundle reads as an empty one, so the remaining steps still run.
            if (extras == null)
                extras = new PersistableBundle();
            String registrationKey = extras.getString("registration_key", null);
            String licenceKey = extras.getString("licence_key", null);
            // The URL extras default to "", so the equals("") checks below treat absent and empty
            // alike.
            String automaticConfigUrl = extras.getString("automatic_config_url", "");
            String apkUrls = extras.getString("apk_urls", "");
            String fileUrls = extras.getString("file_urls", "");

            PreferencesHelper pref = PreferencesHelper.getInstance();

            //store the provisioning registration key if one was given
            if (registrationKey != null && !registrationKey.equals("")) {

                Timber.d("registration key received");
                pref.setProvisioningRegistrationKey(registrationKey);
            }

            //start the polling worker
            PollingWorker.start(mContext);

            //store the automatic config url if one was given
            if (!automaticConfigUrl.equals(""))
                pref.setAutomaticConfigUrl(automaticConfigUrl);

            //if we have a licence key, activate it
            if (licenceKey != null && !licenceKey.equals("") && !LicenceHelper.getInstance().isActivated()) {

                Timber.d("licence key received");
                RemoteCommunication.activateLicenceSimple(licenceKey, true, 1);
            }

            //install the APKs from the urls
            if (!apkUrls.equals(""))
                InstallJobIntentService.startInstallService(mContext, apkUrls);
            else {
                //otherwise install the test APK
                InstallJobIntentService.installTestAPK(mContext);
            }

            //download the files from the urls
            if (!fileUrls.equals(""))
                DownloadJobIntentService.downloadFiles(mContext, fileUrls);

        } catch (Exception e) {
            // Any failure stops the remaining steps. Nothing retries them, because the complete
            // flag was set earlier.
            Timber.d(e);
        }

        return true;
    }

    /**
     * Returns an intent for AdminPolicyComplianceActivity carrying the admin extras, or null when
     * this app is not device owner.
     */
    public Intent getPostProvisioningLaunchIntent(Intent intent) {

        PersistableBundle extras = intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        String packageName = mContext.getPackageName();
        if (mDevicePolicyManager.isDeviceOwnerApp(packageName)) {
            Intent policyIntent = new Intent(mContext, AdminPolicyComplianceActivity.class);
            policyIntent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras);
            // Needed because the intent may be started from a context that is not an activity.
            policyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return policyIntent;
        }

        return null;

    }


}
