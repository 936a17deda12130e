/*
 * Runs once the device has been provisioned. It shows a layout, calls
 * DeviceOwner.setDefaultLauncher, and runs PostProvisioningTask with the launching Intent. It then
 * reports RESULT_OK and closes at once.
 */
package com.velsarel.kiosklauncher.provisioning;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.velsarel.kiosklauncher.R;
import com.velsarel.kiosklauncher.util.DeviceOwner;
import com.velsarel.kiosklauncher.util.PostProvisioningTask;

public class AdminPolicyComplianceActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_policy_compliance);
        DeviceOwner.setDefaultLauncher(this);
        new PostProvisioningTask(this).performPostProvisioningOperations(getIntent());
        // Without an explicit result the caller would receive RESULT_CANCELED.
        setResult(RESULT_OK);
        finish();
    }
}
