package com.velsarel.kiosklauncher;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.velsarel.kiosklauncher.helper.LicenceHelper;

/**
 * Target of the default browser rule set by DeviceOwner.setDefaultBrowser. Hands the link to
 * BrowserActivity and closes.
 */
public class DefaultBrowserActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same licence check the other browser launchers make
        if (LicenceHelper.getInstance().canLaunchApps(this, true, "Browser")) {
            Intent browserIntent = new Intent(this, BrowserActivity.class);
            browserIntent.putExtra("url", getIntent().getDataString());
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(browserIntent);
        }

        finish();
    }
}
