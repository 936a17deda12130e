/*
 * Walks a newly provisioned device through two AppIntro slides, date and time then Google account,
 * both tinted with the theme's primary colour. Moving forward from the date slide to the account
 * slide opens the system date settings and reveals the Skip button. Skip on the account slide, or
 * coming back from the add-account screen that Done opens, sets this app as default launcher,
 * finishes this activity and starts the default launcher.
 */
package com.velsarel.kiosklauncher.ui;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;
import com.github.paolorotolo.appintro.model.SliderPage;
import com.velsarel.kiosklauncher.R;
import com.velsarel.kiosklauncher.util.DeviceOwner;
import com.velsarel.kiosklauncher.util.Theme;

import timber.log.Timber;

public class ProvisioningIntroActivity extends AppIntro {

    /**
     * The slide fragments are kept so the callbacks can recognise slides by reference rather than
     * by position.
     */
    AppIntroFragment dateFragment;
    AppIntroFragment accountFragment;
    /**
     * Request code that onActivityResult matches to pick out the add-account result.
     */
    int ADD_ACCOUNT_REQUEST = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int colorPrimary = Theme.colorPrimary(this, 0);

        SliderPage datetimeSliderPage = new SliderPage();
        datetimeSliderPage.setTitle(getString(R.string.provisioning_datetime));
        datetimeSliderPage.setDescription(getString(R.string.provisioning_datetime_summary));
        datetimeSliderPage.setImageDrawable(R.drawable.ic_date_range_white_48dp);
        datetimeSliderPage.setBgColor(colorPrimary);
        dateFragment = AppIntroFragment.newInstance(datetimeSliderPage);
        addSlide(dateFragment);

        SliderPage accountSliderPage = new SliderPage();
        accountSliderPage.setTitle("Google Account");
        accountSliderPage.setDescription(getString(R.string.provision_google_account));
        accountSliderPage.setImageDrawable(R.drawable.ic_account_circle_white_48dp);
        accountSliderPage.setBgColor(colorPrimary);
        accountFragment = AppIntroFragment.newInstance(accountSliderPage);
        addSlide(accountFragment);

        setDoneText(getString(android.R.string.ok));
        // Skip starts hidden, and onSlideChanged shows it only on the step from the date slide to
        // the account slide.
        showSkipButton(false);
        setProgressButtonEnabled(true);
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);

        // Skip only acts on the account slide; on any other slide just the base handling runs.
        if(accountFragment != null && currentFragment == accountFragment) {
            DeviceOwner.setDefaultLauncher(this);

            // Finish this, then launch default launcher
            finish();
            DeviceOwner.startDefaultLauncher(this);
        }
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        DeviceOwner.setDefaultLauncher(this);

        try {
            Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
            intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[] {"com.google"} );
            startActivityForResult(intent, ADD_ACCOUNT_REQUEST);
        } catch (Exception ex) {
            Timber.d(ex);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result code, a cancel included, ends the intro the same way.
        if(requestCode == ADD_ACCOUNT_REQUEST) {
            // Finish this, then launch default launcher
            finish();
            DeviceOwner.startDefaultLauncher(this);
        }
    }

    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);

        // Hide Skip button
        showSkipButton(false);

        if(oldFragment != null && dateFragment != null && oldFragment == dateFragment &&
                accountFragment != null && newFragment == accountFragment) {

            Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
            startActivity(intent);
            Toast.makeText(this, getString(R.string.provisioning_datetime_notice), Toast.LENGTH_SHORT).show();

            // Show Skip button
            showSkipButton(true);
        }
    }
}
