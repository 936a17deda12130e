/*
 * Runs the post-provisioning steps when created. It then starts the intent the task derives from
 * the launching intent, or logs and shows a toast if there is none. Every path ends in finish, so
 * the activity shows no screen of its own.
 */
package com.velsarel.kiosklauncher.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velsarel.kiosklauncher.util.PostProvisioningTask;

import timber.log.Timber;

public class ProvisioningSuccessActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PostProvisioningTask task = new PostProvisioningTask(this);
        boolean success = task.performPostProvisioningOperations(getIntent());
        // A false result finishes at once without asking for a launch intent.
        if(!success) {
            finish();
            return;
        }

        Intent launchIntent = task.getPostProvisioningLaunchIntent(getIntent());
        if(launchIntent != null)
            startActivity(launchIntent);
        else {
            Timber.e("ProvisioningSuccessActivity.onCreate() invoked, but ownership not assigned");
            Toast.makeText(this, "Failed to become device/profile owner", Toast.LENGTH_LONG).show();
        }

        finish();
    }
}
