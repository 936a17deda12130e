package com.velsarel.kiosklauncher.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.velsarel.kiosklauncher.KioskActivity;
import com.velsarel.kiosklauncher.R;
import com.velsarel.kiosklauncher.helper.PreferencesHelper;
import com.velsarel.kiosklauncher.util.AppState;
import com.velsarel.kiosklauncher.util.DeviceOwner;
import com.velsarel.kiosklauncher.util.Misc;
import com.velsarel.kiosklauncher.util.PermissionsDialogListener;

public class Launcher extends AppCompatActivity implements PermissionsDialogListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the Activity is already finishing, make sure onCreate doesn't do any work.
        if (isFinishing()) {
            return;
        }

        if(Misc.isRunningChromeOS()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.chrome_os_not_supported_detailed))
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        finish();
                        dialog.dismiss();
                    });

            builder.create().show();
        } else {
            handleLaunch();
        }
    }

    // Handles Pro Kiosk launch.
    private void handleLaunch() {
        completeLaunch();
    }

    // Finished handling Pro Kiosk launch, so set the preference to indicate that it has completed.
    private void completeLaunch() {
        PreferencesHelper prefs = PreferencesHelper.getInstance();

        // Check if this application is the defaultLauncher
        if (!AppState.getDefaultLauncher(this).equals(getPackageName())) {
            DeviceOwner.setDefaultLauncher(this);
        }

        // Call Task on first launch
        DeviceOwner.firstLaunch(this);

        launchKioskActivity();

        prefs.setFirstLaunch();

        finish();
    }

    // Launch the Kiosk activity after we're finished here.
    private void launchKioskActivity() {
        AppState.checkLauncherEnabled(this);   // Ensure launcher is not disabled


        Intent kioskActivityIntent = new Intent(this, KioskActivity.class);
        kioskActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(kioskActivityIntent);
    }

    // Finished the PermissionsDialog, continue with the launch
    @Override
    public void onPermissionsDialogClose() {
        handleLaunch();
    }
}
