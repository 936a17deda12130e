/*
 * Answers the setup flow's request for a provisioning mode. It returns RESULT_OK with
 * EXTRA_PROVISIONING_MODE set to a fully managed device, then closes without waiting for user
 * input.
 */
package com.velsarel.kiosklauncher.provisioning;

import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.velsarel.kiosklauncher.R;

public class ProvisioningModeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_policy_compliance);

        // The caller reads the chosen mode from this result Intent.
        Intent result = new Intent();
        result.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE,
                DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE);
        setResult(RESULT_OK, result);
        finish();
    }
}
