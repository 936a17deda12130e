/*
 * Covers the device owner provisioning hand-off, step by step. ProvisioningModeActivity answers
 * the system's mode query, and ProvisioningSuccessActivity reads the admin extras bundle and runs
 * the post-provisioning steps. AdminPolicyComplianceActivity then closes the flow, and
 * AdminReceiver grants permissions when the admin is enabled. The success activity is expected to
 * store the registration key and config URL, make the kiosk default launcher, enqueue unique work
 * named PollingWorker, and start the compliance activity with the same extras. Tests that check
 * the polling work first initialize WorkManager with an executor that drops every task, so work is
 * recorded but never run.
 */
package com.velsarel.kiosklauncher;

import static com.velsarel.kiosklauncher.Device.app;
import static com.velsarel.kiosklauncher.Device.makeDeviceOwner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.PersistableBundle;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.velsarel.kiosklauncher.helper.PreferencesHelper;
import com.velsarel.kiosklauncher.provisioning.AdminPolicyComplianceActivity;
import com.velsarel.kiosklauncher.provisioning.ProvisioningModeActivity;
import com.velsarel.kiosklauncher.receiver.AdminReceiver;
import com.velsarel.kiosklauncher.ui.ProvisioningSuccessActivity;
import com.velsarel.kiosklauncher.util.AppState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {
    @Rule
    public final ProcessReset processReset = new ProcessReset();

    /**
     * Builds the intent the system sends after provisioning. The registration key and config URL
     * travel inside a PersistableBundle under EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, not as plain
     * intent extras.
     */
    private static Intent provisioned(String action) {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("registration_key", "REG-123");
        extras.putString("automatic_config_url", "http://localhost:8765/config.json");
        return new Intent(action).putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras);
    }

    @Test
    public void provisioningChoosesFullyManagedAndRunsThePostProvisioningStepsOnce() throws Exception {
        // a device has WorkManager set up by its start-up provider, which Robolectric does not run
        WorkManager.initialize(app(), new Configuration.Builder()
                .setDefaultProcessName(app().getPackageName()).setExecutor(command -> { }).build());

        ActivityController<ProvisioningModeActivity> mode = Robolectric.buildActivity(ProvisioningModeActivity.class,
                new Intent(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE)).setup();
        // The mode activity finishes with RESULT_OK and a result intent naming fully managed
        // device mode. The -1 is only the default for a missing extra, so a missing extra fails
        // the check.
        assertEquals(Activity.RESULT_OK, shadowOf(mode.get()).getResultCode());
        assertEquals(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE, shadowOf(mode.get())
                .getResultIntent().getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1));

        // Device ownership is set before the success activity starts. The last test shows that
        // without it the activity stops with a toast.
        makeDeviceOwner();
        ProvisioningSuccessActivity success = Robolectric.buildActivity(ProvisioningSuccessActivity.class,
                provisioned(DevicePolicyManager.ACTION_PROVISIONING_SUCCESSFUL)).setup().get();

        PreferencesHelper prefs = PreferencesHelper.getInstance();
        assertEquals("REG-123", prefs.getProvisioningRegistrationKey());
        assertEquals("http://localhost:8765/config.json", prefs.getAutomaticConfigUrl());
        assertEquals(app().getPackageName(), AppState.getDefaultLauncher(app()));
        // getWorkInfosForUniqueWork returns a future. A non-empty list means work was enqueued
        // under the unique name PollingWorker, even though the dropping executor never runs it.
        assertFalse(WorkManager.getInstance(app()).getWorkInfosForUniqueWork("PollingWorker").get().isEmpty());
        Intent compliance = shadowOf(success).getNextStartedActivity();
        assertEquals(AdminPolicyComplianceActivity.class.getName(), compliance.getComponent().getClassName());
        // The compliance step receives the same admin extras bundle, checked here by its
        // registration key.
        PersistableBundle handedOn = compliance.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        assertEquals("REG-123", handedOn.getString("registration_key"));
        assertTrue(success.isFinishing());

        // the compliance step finishes with OK and does not run the steps a second time
        prefs.setAutomaticConfigUrl("");
        // The config URL was cleared just before this, so if the compliance step stored the URL
        // from the extras again, the final assertion would see it. The test expects it to stay
        // empty.
        AdminPolicyComplianceActivity policy = Robolectric.buildActivity(AdminPolicyComplianceActivity.class, compliance)
                .setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(policy).getResultCode());
        assertTrue(policy.isFinishing());
        assertEquals("", prefs.getAutomaticConfigUrl());
    }

    @Test
    public void provisioningWithoutAdminExtrasStillStartsPolling() throws Exception {
        WorkManager.initialize(app(), new Configuration.Builder()
                .setDefaultProcessName(app().getPackageName()).setExecutor(command -> { }).build());
        makeDeviceOwner();

        // The intent carries no admin extras bundle at all, and the success activity is still
        // expected to enqueue PollingWorker.
        Robolectric.buildActivity(ProvisioningSuccessActivity.class, new Intent(DevicePolicyManager.ACTION_PROVISIONING_SUCCESSFUL)).setup();

        assertFalse(WorkManager.getInstance(app()).getWorkInfosForUniqueWork("PollingWorker").get().isEmpty());
    }

    @Test
    public void adminEnabledOnTheDeviceOwnerGrantsTheDangerousPermissions() {
        makeDeviceOwner();
        // Registers ACCESS_FINE_LOCATION with the shadow package manager at dangerous protection
        // level, so that it is among the permissions the admin-enabled broadcast is expected to
        // grant.
        PermissionInfo location = new PermissionInfo();
        location.name = Manifest.permission.ACCESS_FINE_LOCATION;
        location.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        shadowOf(app().getPackageManager()).addPermissionInfo(location);

        app().sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setClass(app(), AdminReceiver.class));
        // The broadcast is delivered through the main looper, so the looper is idled before the
        // permission is checked.
        ShadowLooper.idleMainLooper();

        assertEquals(PackageManager.PERMISSION_GRANTED, app().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    @Test
    public void provisioningWithoutDeviceOwnershipSaysSoAndStartsNoComplianceStep() {
        // makeDeviceOwner is not called in this test, so the app is not device owner when the
        // success activity starts.
        ProvisioningSuccessActivity success = Robolectric.buildActivity(ProvisioningSuccessActivity.class,
                new Intent(DevicePolicyManager.ACTION_PROVISIONING_SUCCESSFUL)).setup().get();

        assertEquals("Failed to become device/profile owner", ShadowToast.getTextOfLatestToast());
        // No compliance step is started, yet the activity still finishes.
        assertEquals(null, shadowOf(success).getNextStartedActivity());
        assertTrue(success.isFinishing());
    }
}
