/*
 * Runs the kiosk launcher's settings screen: a toolbar, a licence banner and a stack of preference
 * screens, each a static nested fragment that inflates its own XML resource and wires click
 * handlers. A shared one-minute idle timer, made of a static Handler and Runnable, restarts on
 * resume, on each user interaction and on dialog activity; when it fires it returns to
 * KioskActivity unless disableTimeout is set. Fragments reach the activity's callbacks through
 * mListener to change the theme, suspend the timeout and refresh licence state. Registration,
 * upload and update results reach the fragments as EventBus events while they are started. Static
 * helpers restyle licence and remote-status preferences on a given screen.
 */
package com.velsarel.kiosklauncher;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.google.firebase.messaging.FirebaseMessaging;
import com.velsarel.kiosklauncher.azure.ConfigSharedPreferences;
import com.velsarel.kiosklauncher.azure.PreferenceType;
import com.velsarel.kiosklauncher.azure.RegistrationKeyDialog;
import com.velsarel.kiosklauncher.azure.RemoteCommunication;
import com.velsarel.kiosklauncher.azure.retrofit.DeregisterDeviceBody;
import com.velsarel.kiosklauncher.bus.AppUpdateEvent;
import com.velsarel.kiosklauncher.bus.InternalEvent;
import com.velsarel.kiosklauncher.fragment.CustomPreferenceFragmentCompat;
import com.velsarel.kiosklauncher.fragment.PasswordPreferenceDialogFragmentCompat;
import com.velsarel.kiosklauncher.fragment.TimePreferenceDialogFragmentCompat;
import com.velsarel.kiosklauncher.helper.CustomTabsHelper;
import com.velsarel.kiosklauncher.helper.LicenceDeactivationListener;
import com.velsarel.kiosklauncher.helper.LicenceHelper;
import com.velsarel.kiosklauncher.helper.PreferencesHelper;
import com.velsarel.kiosklauncher.helper.StorageHelper;
import com.velsarel.kiosklauncher.model.AppsGroup;
import com.velsarel.kiosklauncher.model.Folder;
import com.velsarel.kiosklauncher.model.LogEntry;
import com.velsarel.kiosklauncher.service.AutomaticConfigPollingIntentService;
import com.velsarel.kiosklauncher.service.InstallJobIntentService;
import com.velsarel.kiosklauncher.service.ObjectBoxJobIntentService;
import com.velsarel.kiosklauncher.service.PollingJobIntentService;
import com.velsarel.kiosklauncher.update.UpdateChecker;
import com.velsarel.kiosklauncher.util.AppState;
import com.velsarel.kiosklauncher.util.DeviceOwner;
import com.velsarel.kiosklauncher.util.DialogUtil;
import com.velsarel.kiosklauncher.util.HomeAppsUtil;
import com.velsarel.kiosklauncher.util.InputDialogClickListener;
import com.velsarel.kiosklauncher.util.LicenceDialog;
import com.velsarel.kiosklauncher.util.LongClickPreference;
import com.velsarel.kiosklauncher.util.Misc;
import com.velsarel.kiosklauncher.util.PasswordPreference;
import com.velsarel.kiosklauncher.util.PermissionsDialog;
import com.velsarel.kiosklauncher.util.Theme;
import com.velsarel.kiosklauncher.util.TimePreference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import me.pushy.sdk.Pushy;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Besides the fragment listener, it implements the registration-key and licence dialog listeners,
 * so that activity inside those dialogs restarts the idle timer and their results refresh the
 * preference screen.
 */
public class SettingsActivity extends AppCompatActivity
        implements CustomPreferenceFragmentCompat.OnPreferenceFragmentInteractionListener,
        RegistrationKeyDialog.RegistrationKeyDialogListener,
        LicenceDialog.LicenseDialogListener {

    /**
     * Assigned in onCreate from the layout; it stays null if the layout has no toolbar view, which
     * is why setSupportActionBar is guarded.
     */
    Toolbar mToolbar;
    /**
     * Static, so every instance and the nested fragments share one timer queue; the no-argument
     * Handler binds to the looper of the thread that first loads this class.
     */
    private static final Handler _idleHandler = new Handler();
    /**
     * Static but assigned by each instance's initializer, so it always refers to the most recently
     * constructed activity and captures that instance's disableTimeout and context.
     */
    private static Runnable _idleRunnable;
    {
        // Instance initializer: it runs on every construction, before the constructor body,
        // replacing the shared runnable with one bound to the new instance.
        _idleRunnable = new Runnable() {
            @Override
            public void run() {
                // When the timeout has been disabled the runnable does nothing but unschedule
                // itself, so later delayedIdle calls stay harmless.
                if (!disableTimeout) {
                    // return to kiosk mode
                    Intent i = new Intent(SettingsActivity.this, KioskActivity.class);
                    // CLEAR_TOP finishes any activities above an existing KioskActivity in the
                    // task and brings it forward instead of stacking a second copy.
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                }
                // Removes any other pending post of the same runnable; the timer is one-shot until
                // delayedIdle schedules it again.
                _idleHandler.removeCallbacks(_idleRunnable);
            }
        };
    }

    /**
     * Set to true by the disable-timeout menu item, a tap on the licence banner,
     * resetLauncherForExit and the fragments through setDisableTimeout; only setDisableTimeout can
     * clear it again.
     */
    private boolean disableTimeout = false;

    public SettingsActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById calls below, or toolbar and banner lookups
        // return null.
        setContentView(R.layout.settings_activity);

        // Returns null if the inflated layout has no view with this id.
        mToolbar = findViewById(R.id.toolbar);

        // set the theme
        Theme.setTheme(this,this, false);

        // setup the action bar
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
        }

        // Only installs the banner's click handler; whether the banner is shown is decided later
        // by handleLicenceBanner.
        setupLicenceBanner();

        // show settings fragment
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings, new SettingsFragment())
                .commit();


        // The root SettingsFragment is added with replace and no back stack entry, so a count of
        // zero means the root list is showing again and the activity title is restored.
        getSupportFragmentManager().addOnBackStackChangedListener(
                () -> {
                    if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                        setTitle(R.string.title_activity_settings);
                    }
                });


        // setup the action bar
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when no toolbar was set as action bar, so the up arrow
        // is only enabled when one exists.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Besides triggering the launcher reset, this flag suppresses the remote-management notice
        // below so that no dialog pops up while exiting.
        boolean exit = false;

        // exit the launcher if requested
        Bundle extras = getIntent().getExtras();
        
        // Extras are null when the activity is started without any; a missing "exit" key reads as
        // false.
        if (extras != null) {
            exit = extras.getBoolean("exit");
            if (exit) {
                DeviceOwner.resetLauncherWithTimerWithSafetyCheck(this);
            }
        }

        // this will stop the screen timing out but ONLY once in settings
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                , WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        // Called here and again in onResume, so the banner reflects licence changes made while the
        // activity was in the background.
        handleLicenceBanner(this);

        // The notice is shown only on remotely registered devices, only when PreferencesHelper
        // says it should still be displayed, and never on an exit launch.
        if (PreferencesHelper.getInstance().isRemotelyRegistered()
                && PreferencesHelper.getInstance().shouldDisplayRemoteManagementPrefsNotice() && !exit) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.title_remote_settings)
                    .setMessage(R.string.content_remote_settings)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }

        // install the test app and unhide settings intelligence on provisioned devices
        if(DeviceOwner.isDeviceProvisioned(this)) {
            // Both steps run only when DeviceOwner reports the device as provisioned; on a local
            // install they are skipped.
            InstallJobIntentService.installTestAPK(this);
            // Passing false to setApplicationHidden makes the named system package visible again.
            DeviceOwner.setApplicationHidden(this, "com.android.settings.intelligence", false);
        }
    }

    // exit kiosk mode and reset the default launcher
    private void resetLauncherForExit() {
        // The timer is cancelled and the timeout disabled first so that the runnable cannot
        // relaunch KioskActivity while the exit is in progress.
        _idleHandler.removeCallbacks(_idleRunnable);
        disableTimeout = true;
        EventBus.getDefault().post(
                new InternalEvent("TYPE_EXIT_KIOSK_MODE")
        );
        // Misc.sleep runs on the calling thread, which for the admin button is the main thread, so
        // the screen stalls about one second between posting the exit event and resetting the
        // launcher.
        Misc.sleep(1000);
        DeviceOwner.resetDefaultLauncher(this);
        // Runs after resetDefaultLauncher so the temporary-launcher step follows the device-owner
        // reset.
        AppState.clearDefaultLauncherWithTempLauncher(this);
    }

    /**
     * Attaches a click handler to the optional banner; the handler stops the idle timer and offers
     * the website or the licence dialog.
     */
    private void setupLicenceBanner() {
        RelativeLayout bannerLayout = findViewById(R.id.licenceBanner);
        if (bannerLayout != null) {
            bannerLayout.setOnClickListener(v -> {
                try {
                    // The timer is stopped and disabled before the dialog opens, so the user is
                    // not sent back to kiosk mode while reading it.
                    _idleHandler.removeCallbacks(_idleRunnable);
                    disableTimeout = true;
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.licence_purchase_required)
                            .setMessage(R.string.buy_licence_text)
                            .setPositiveButton(R.string.visit_website, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // An ACTION_VIEW intent for the website string; if no
                                        // activity can handle it, startActivity throws and the
                                        // error is only logged.
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.website)));
                                        startActivity(intent);
                                        dialog.dismiss();
                                    } catch (Exception e) {
                                        Timber.d(e);
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .setNeutralButton(R.string.dialog_licence, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // The tag "licenceDialog" is the one
                                        // AboutPreferenceFragment looks up to re-attach its screen
                                        // after a restore.
                                        FragmentManager fm = getSupportFragmentManager();
                                        LicenceDialog licenceDialog = new LicenceDialog();
                                        licenceDialog.show(fm, "licenceDialog");
                                    } catch (Exception e) {
                                        Timber.d(e);
                                    }
                                }
                            })
                            .show();
                } catch (Exception e) {
                    Timber.d(e);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each branch returns true once it has handled its item; unknown ids fall through to the
        // superclass.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // popBackStackImmediate returns false when there is no sub-screen to pop, so the up
            // arrow closes the activity only from the root list.
            if (!getSupportFragmentManager().popBackStackImmediate()) {
                finish();
            }
            return true;
        }

        if (id == R.id.action_system_settings) {
            try {

                // Only the system settings package is passed to setLockTaskPackages before
                // Settings is started, then the exit event is posted; failures of either step are
                // logged and the item still counts as handled.
                DeviceOwner.setLockTaskPackages(this, new String[]{"com.android.settings"});
                EventBus.getDefault().post(
                        new InternalEvent("TYPE_EXIT_KIOSK_MODE")
                );

                // The generic Settings action opens the device's main settings screen.
                Intent settings = new Intent(android.provider.Settings.ACTION_SETTINGS);
                startActivity(settings);

            } catch (Exception e) {
                Timber.d(e);
            }
            return true;
        }

        if (id == R.id.action_settings_exit) {
            // Same exit path as an intent launched with the "exit" extra.
            DeviceOwner.resetLauncherWithTimerWithSafetyCheck(this);
            return true;
        }

        if (id == R.id.action_settings_exit_alternative) {
            // Shows a launcher picker instead of the timed reset used by the other exit item.
            HomeAppsUtil.showLauncherPickerDialog(this);
            return true;
        }

        if (id == R.id.action_disable_timeout) {
            // delayedIdle keeps rescheduling after this, but the runnable checks disableTimeout
            // and only unschedules itself.
            _idleHandler.removeCallbacks(_idleRunnable);
            disableTimeout = true;
            Toast.makeText(this, getString(R.string.settings_timeout_disabled), Toast.LENGTH_SHORT).show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // The superclass call comes first; the timer is then cleared so a pending post cannot fire
        // into a destroyed activity.
        super.onDestroy();

        // remove the timer
        _idleHandler.removeCallbacks(_idleRunnable);
        // Dropping the static reference stops it from holding onto this destroyed instance.
        _idleRunnable = null;
    }

    @Override
    public void onResume() {
        // Each resume re-schedules the launcher check, re-enables the status bar where possible,
        // restarts the idle countdown and re-applies the theme.
        super.onResume();

        // schedule the launcher check
        AppState.setupScheduledLauncherCheck(this);

        // ensure status bar is visible
        if(DeviceOwner.canStatusBarBeDisabled(this)){
            // The status bar is only re-enabled when DeviceOwner reports that it can be disabled
            // at all on this device.
            DeviceOwner.setStatusBarDisabled(this, false);
        }

        // restart the idle timer
        delayedIdle(1);

        // set the theme
        Theme.setTheme(this,this, false);

        handleLicenceBanner(this);
    }

    // This snippet is called whenever this activity receives any user input.
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        // Every touch or key press cancels the pending timeout and starts a fresh 60 second
        // countdown.
        delayedIdle(1);
    }

    ////////////////////
    // Implement the callbacks defined in CustomPreferenceFragmentCompat
    ////////////////////
    @Override
    public void changeTheme() {
        // Exceptions from applying the theme are logged and swallowed, so a failing theme change
        // does not close the settings screen.
        try {
            Theme.setTheme(this,this, false);
        } catch (Exception ex) {
            Timber.d(ex);
        }

    }

    @Override
    public void setDisableTimeout(Boolean disable) {
        // Fragments call this with true while long edits or registration are in progress; the
        // runnable reads the value when the countdown expires.
        disableTimeout = disable;
    }

    /**
     * The screen argument is not used; only the banner visibility is refreshed, and any error is
     * logged at error level.
     */
    @Override
    public void handleLicensedPrefs(PreferenceScreen screen) {
        try {
            handleLicenceBanner(this);
        } catch (Exception ex) {
            Timber.e(ex);
        }
    }


    /**
     * The delay is threshold minutes in milliseconds; every call in this file passes 1, giving
     * 60000 ms, and the int product stays in range up to a threshold of 35791. Removing first
     * keeps at most one pending post.
     */
    private static void delayedIdle(int threshold) {
        _idleHandler.removeCallbacks(_idleRunnable);
        _idleHandler.postDelayed(_idleRunnable, (60000*threshold));
    }

    /**
     * Static so fragments can call it with their host activity; a licensed build hides the banner
     * and any other build shows it, and a layout without the banner is ignored.
     */
    private static void handleLicenceBanner(Activity activity) {
        RelativeLayout banner = activity.findViewById(R.id.licenceBanner);
        if (LicenceHelper.getInstance().isLicensedBuild()) {
            if (banner != null) {
                banner.setVisibility(View.GONE);
            }
        } else {
            if (banner != null) {
                banner.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sets the licence button's title and summary from LicenceHelper: activated shows the licensed
     * title with a tap-to-deactivate hint, otherwise the licence-key title; the button stays
     * enabled in both cases. A null screen or missing button does nothing.
     */
    private static void handleActivationStatus(Context context, PreferenceScreen screen) {
        if (screen != null) {
            Preference buttonEnterLicenceKey = screen.findPreference("buttonEnterLicenceKey");
            if (buttonEnterLicenceKey != null) {
                if (LicenceHelper.getInstance().isActivated()) {
                    buttonEnterLicenceKey.setTitle(context.getString(R.string.device_licensed));
                    buttonEnterLicenceKey.setEnabled(true);
                    buttonEnterLicenceKey.setSummary(context.getString(R.string.tap_deactivate));
                } else {
                    buttonEnterLicenceKey.setTitle(context.getString(R.string.pref_title_licence_key));
                    buttonEnterLicenceKey.setEnabled(true);
                    buttonEnterLicenceKey.setSummary("");
                    // The summary is cleared first and only replaced with the remaining trial days
                    // when the build is in trial mode and the device is not remotely registered.
                    if (LicenceHelper.getInstance().isRunningInTrialMode() && !PreferencesHelper.getInstance().isRemotelyRegistered()) {
                        buttonEnterLicenceKey.setSummary(LicenceHelper.getInstance().getTrialDaysRemainingSummary());
                    }
                }
            }
        }
    }

    /**
     * Restyles the remote-management screen from isRemotelyRegistered; the status,
     * registration-key and detail buttons plus a non-null context are all required for the main
     * block, while the sign-up and diagnostics buttons are handled independently.
     */
    private static void handleRemoteStatus(Context context, PreferenceScreen screen) {
        if (screen != null) {
            Preference buttonRemoteStatus = screen.findPreference("buttonRemoteStatus");
            Preference buttonSignUp = screen.findPreference("buttonSignUp");
            Preference buttonRegistrationKey = screen.findPreference("buttonRegistrationKey");
            Preference buttonConnectionDiagnostics = screen.findPreference("buttonConnectionDiagnostics");
            Preference buttonRemoteDetail = screen.findPreference("buttonRemoteDetail");
            // When registered, the status line appears, the detail entry hides and the key button
            // becomes logout; when not, the reverse.
            if (buttonRemoteStatus != null && buttonRegistrationKey != null && context != null && buttonRemoteDetail != null) {
                if (PreferencesHelper.getInstance().isRemotelyRegistered()) {
                    buttonRemoteStatus.setTitle(context.getString(R.string.device_paired));
                    buttonRemoteStatus.setVisible(true);
                    buttonRemoteDetail.setVisible(false);
                    buttonRegistrationKey.setTitle(context.getString(R.string.pref_title_remote_logout));
                    buttonRegistrationKey.setSummary("");
                } else {
                    buttonRemoteStatus.setTitle(context.getString(R.string.device_disconnected));
                    buttonRemoteStatus.setVisible(false);
                    buttonRemoteDetail.setVisible(true);
                    buttonRegistrationKey.setTitle(context.getString(R.string.pref_title_remote_registration_key));
                    buttonRegistrationKey.setSummary(context.getString(R.string.pref_summary_remote_registration_key));
                }
            }
            // Sign-up is offered only to unregistered devices.
            if (buttonSignUp != null) {
                if (PreferencesHelper.getInstance().isRemotelyRegistered()) {
                    buttonSignUp.setVisible(false);
                } else {
                    buttonSignUp.setVisible(true);
                }
            }
            // Diagnostics are only meaningful for a registered device, so the button is disabled
            // otherwise.
            if (buttonConnectionDiagnostics != null) {
                if (PreferencesHelper.getInstance().isRemotelyRegistered()) {
                    buttonConnectionDiagnostics.setEnabled(true);
                } else {
                    buttonConnectionDiagnostics.setEnabled(false);
                }
            }
        }
    }

    @Override
    public void onRegistrationKeyDialogActivity() {
        // Typing in the registration-key dialog counts as activity and restarts the one-minute
        // countdown.
        delayedIdle(1);
    }

    // Implement the callback to run when registration key dialog is closed
    @Override
    public void onRegistrationKeyDialogFinish(Object screen, String registrationKey) {
        // Only the key is used; the screen argument is ignored, and onInternalEvent in
        // RemotePreferenceFragment handles the registration success and failure event types.
        RemoteCommunication.registerDevice(registrationKey, false);
    }

    // Implement the callback to run when licence key dialog is closed
    @Override
    public void onLicenseDialogFinish(Object screen) {
        // The cast throws if the dialog hands back anything other than a PreferenceScreen; null
        // passes the cast and both helpers tolerate it.
        PreferenceScreen prefScreen = (PreferenceScreen) screen;

        handleActivationStatus(this, prefScreen);
        handleLicensedPrefs(prefScreen);
    }

    @Override
    public void onLicenseDialogActivity() {
        // Keeps the idle timer from expiring while the licence dialog is in use.
        delayedIdle(1);
    }

    /**
     * Convenience overload with the arguments swapped; it searches the whole screen for the group
     * that directly contains the preference.
     */
    private static PreferenceGroup getParent(Preference preference, PreferenceScreen screen) {
        return getParent(screen, preference);
    }

    /**
     * Depth-first search comparing by reference: it returns the first group whose direct child is
     * the same instance, descending into nested groups, and null when the preference is not found
     * anywhere below root.
     */
    private static PreferenceGroup getParent(PreferenceGroup root, Preference preference) {
        for (int i = 0; i < root.getPreferenceCount(); i++) {
            Preference p = root.getPreference(i);
            if (p == preference)
                return root;
            if (p instanceof PreferenceGroup) {
                PreferenceGroup parent = getParent((PreferenceGroup) p, preference);
                if (parent != null)
                    return parent;
            }
        }

        return null;
    }


    //region Root Preference Fragment
    ////////////////////
    // Root Preference Fragment
    ////////////////////
    public static class SettingsFragment extends CustomPreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // A non-null rootKey roots the screen at the matching nested screen in the XML; null
            // inflates the whole root list.
            setPreferencesFromResource(R.xml.root_preferences, rootKey);

            // A build flag hides the remote-management entry; the null check covers builds whose
            // XML lacks that key.
            if(BuildConfig.PREF_HIDE_REMOTE) {
                Preference prefRemoteFragment = findPreference("prefRemoteFragment");
                if (prefRemoteFragment != null) {
                    prefRemoteFragment.setVisible(false);
                }
            }
        }
    }
    //endregion

    //region General Preference Fragment
    ////////////////////
    // General Preference Fragment
    ////////////////////
    public static class GeneralPreferenceFragment extends CustomPreferenceFragmentCompat {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Preferences are added during onCreate, so they exist before onActivityCreated and
            // before any listener callbacks run.
            addPreferencesFromResource(R.xml.pref_general);
        }

        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Any change on this screen restarts the idle countdown; delayedIdle is static, so the
            // fragment calls it without the activity.
            delayedIdle(1);
        }
    }
    //endregion

    //region Display Preference Fragment
    ////////////////////
    // Display Preference Fragment
    ////////////////////
    public static class DisplayPreferenceFragment extends CustomPreferenceFragmentCompat {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_display);

            // The brightness editor gets a numeric keyboard that also allows a minus sign; the
            // value is still stored as text by EditTextPreference.
            EditTextPreference screenBrightness = findPreference(PreferenceType.screen_brightness.name());
            if (screenBrightness != null) {
                screenBrightness.setOnBindEditTextListener(
                        new EditTextPreference.OnBindEditTextListener() {
                            @Override
                            public void onBindEditText(@NonNull EditText editText) {
                                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                            }
                        });
            }
        }

        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // The preference is used without a null check, so it must exist in pref_display.
            Preference customBackgroundPreference = findPreference(PreferenceType.custom_background.name());

            String kioskdir = StorageHelper.getKioskStorageDirectory(StorageHelper.ROOTDIR);

            // The summary string carries a #DEFAULTSTORAGE# placeholder that is replaced with the
            // kiosk root storage directory, so the user sees where to place the image.
            customBackgroundPreference.setSummary(getString(R.string.pref_summary_custom_background)
                    .replace("#DEFAULTSTORAGE#", kioskdir));
        }


        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // check if update
            if (key.equals(PreferenceType.theme.name()) ||
                    key.equals(PreferenceType.colour_navigation_bar.name())) {

                // Only the theme and navigation-bar colour keys re-apply the theme; other keys on
                // this screen are ignored, and unlike the general screen no change here restarts
                // the idle timer.
                mListener.changeTheme();
            }
        }
    }
    //endregion

    //region Power Preference Fragment
    ////////////////////
    // Power Preference Fragment
    ////////////////////
    public static class PowerPreferenceFragment extends CustomPreferenceFragmentCompat{
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_power);
        }

        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            // TimePreference entries get the custom time-picker dialog, built with the preference
            // key in the "key" argument; any other preference falls through to the library's
            // default dialog handling.
            DialogFragment dialogFragment = null;
            if (preference instanceof TimePreference) {
                dialogFragment =
                        new TimePreferenceDialogFragmentCompat();
                Bundle bundle = new Bundle(1);
                bundle.putString("key", preference.getKey());
                dialogFragment.setArguments(bundle);
            }

            // If it was one of our custom Preferences, show its dialog
            // Else, let parent handle it.
            if (dialogFragment != null) {
                // The preference library's dialog fragments find their preference through the
                // target fragment and the "key" argument, so both must be set before showing.
                dialogFragment.setTargetFragment(this, 0);
                // This tag is the one PreferenceFragmentCompat uses for its own preference
                // dialogs.
                dialogFragment.show(getActivity().getSupportFragmentManager(),
                        "androidx.preference" + ".PreferenceDialogFragmentCompat");
            } else {
                super.onDisplayPreferenceDialog(preference);
            }
        }

        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

        }
    }
    //endregion

    //region Hardware Preference Fragment
    ////////////////////
    // Hardware Preference Fragment
    ////////////////////
    public static class HardwarePreferenceFragment extends CustomPreferenceFragmentCompat {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_hardware);
        }

        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

        }
    }
    //endregion

    //region Connectivity Preference Fragment
    ////////////////////
    // Connectivity Preference Fragment
    ////////////////////
    public static class ConnectivityPreferenceFragment extends CustomPreferenceFragmentCompat {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_connectivity);
        }


        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

        }
    }
    //endregion

    //region Toolbar Preference Fragment
    ////////////////////
    // Toolbar Preference Fragment
    ////////////////////
    public static class ToolbarPreferenceFragment extends CustomPreferenceFragmentCompat {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_toolbar);
        }


        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            Preference customIconPreference = findPreference(PreferenceType.custom_icon.name());

            String kioskdir = StorageHelper.getKioskStorageDirectory(StorageHelper.ROOTDIR);
            customIconPreference.setSummary(getString(R.string.pref_summary_custom_icon)
                    .replace("#DEFAULTSTORAGE#", kioskdir));
        }
    }
    //endregion

    //region App Launcher Preference Fragment
    ////////////////////
    // App Launcher Preference Fragment
    ////////////////////
    public static class AppDrawerPreferenceFragment extends CustomPreferenceFragmentCompat {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_app_launcher);

            // These four preferences must exist in pref_app_launcher, since the later setters
            // have no null checks.
            MultiSelectListPreference visible_apps = findPreference(PreferenceType.visible_apps.name());
            MultiSelectListPreference allowed_apps = findPreference(PreferenceType.allowed_apps.name());
            MultiSelectListPreference clearDataApps = findPreference(PreferenceType.clear_data_apps.name());
            ListPreference defaultApp = findPreference(PreferenceType.default_app.name());

            // Two lists come from the installed apps: launchable ones feed the visible, clear-data
            // and default pickers, and all applications feed the allowed-apps picker.
            AppsGroup allApps = Misc.getInstalledApps(getActivity());

            // Label and package lists are kept in parallel, so the label at index i describes the
            // package at index i.
            List<String> appLabel = new ArrayList<>();
            List<String> appPackage = new ArrayList<>();

            List<String> allowedAppLabel = new ArrayList<>();
            List<String> allowedAppPackage = new ArrayList<>();

            PackageManager packageManager = getActivity().getPackageManager();

            // add the built in browser
            appLabel.add("Built in Browser (kiosklauncher.browser)");
            appPackage.add("kiosklauncher.browser");

            // Each label is "name (package)", so apps sharing a display name can still be told
            // apart.
            for (ApplicationInfo applicationInfo : allApps.getLaunchableApplications()) {
                appLabel.add(applicationInfo.loadLabel(packageManager).toString()
                        + " (" + applicationInfo.packageName + ")");
                appPackage.add(applicationInfo.packageName);
            }

            // Unlike the loop above, this includes apps without a launcher entry, so background
            // services can be allowed too.
            for (ApplicationInfo applicationInfo : allApps.getAllApplications()) {
                allowedAppLabel.add(applicationInfo.loadLabel(packageManager).toString()
                        + " (" + applicationInfo.packageName + ")");
                allowedAppPackage.add(applicationInfo.packageName);
            }

            // set the apps that can be picked
            visible_apps.setEntries(appLabel.toArray(new CharSequence[appLabel.size()]));
            visible_apps.setEntryValues(appPackage.toArray(new CharSequence[appPackage.size()]));

            // set the allowed apps that can be picked
            allowed_apps.setEntries(allowedAppLabel.toArray(new CharSequence[allowedAppLabel.size()]));
            allowed_apps.setEntryValues(allowedAppPackage.toArray(new CharSequence[allowedAppPackage.size()]));

            // set the clear app data apps that can be picked
            clearDataApps.setEntries(appLabel.toArray(new CharSequence[appLabel.size()]));
            clearDataApps.setEntryValues(appPackage.toArray(new CharSequence[appPackage.size()]));

            // add the default app that can be picked
            appLabel.add(0, "Not Set");
            appPackage.add(0,"Not Set");

            defaultApp.setEntries(appLabel.toArray(new CharSequence[appLabel.size()]));
            defaultApp.setEntryValues(appPackage.toArray(new CharSequence[appPackage.size()]));

            // The idle timeout editor gets a signed numeric keyboard; the null check allows XML
            // without this key.
            EditTextPreference clearAppDataTimeout = findPreference(PreferenceType.clear_app_data_idle_timeout.name());
            if (clearAppDataTimeout != null) {
                clearAppDataTimeout.setOnBindEditTextListener(
                        new EditTextPreference.OnBindEditTextListener() {
                            @Override
                            public void onBindEditText(@NonNull EditText editText) {
                                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                            }
                        });
            }

        }


        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

        }
    }
    //endregion

    //region App Drawer Folders Preference Fragment
    ////////////////////
    // App Drawer Folders Preference Fragment
    ////////////////////
    public static class AppDrawerFoldersPreferenceFragment extends CustomPreferenceFragmentCompat {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_app_launcher_folders);

            // Builds the folder entries before the add button is wired, so the list is shown as
            // soon as the screen appears.
            reloadFolderPreferences();

            Preference addFolder = findPreference("buttonAddFolder");
            if (addFolder != null) {
                addFolder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // A cancelled (null) or empty name is ignored; any other text goes to
                        // createFolder.
                        DialogUtil.showInputDialog(requireActivity(), R.string.pref_title_add_folder,
                                0, "", new InputDialogClickListener(){
                            @Override
                            public void onDialogClicked(String value) {
                                if (value != null && !value.isEmpty()) {
                                    createFolder(value);
                                }
                            }
                        });
                        return true;
                    }
                });
            }
        }

        /**
         * The duplicate check ignores case, so "Work" is rejected when "work" exists; a new folder
         * starts with empty application and URL lists and is saved before the list is rebuilt.
         */
        private void createFolder(String name) {
            List<Folder> folders = PreferencesHelper.getInstance().getFoldersList();
            Folder existingFolder = folders.stream()
                    .filter(p -> p.name.toLowerCase().contentEquals(name.toLowerCase()))
                    .findFirst()
                    .orElse(null);
            if (existingFolder == null) {
                folders.add(new Folder(name, new ArrayList<>(), new ArrayList<>()));
                PreferencesHelper.getInstance().setFoldersList(folders);
                reloadFolderPreferences();
            } else {
                Toast.makeText(requireActivity(), getString(R.string.folder_already_exists)
                        + " (" + name + ")", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Rebuilds the folder list from storage: every flattened preference whose key contains
         * "folder_" is removed, then one entry per stored folder is added back.
         */
        private void reloadFolderPreferences() {
            List<Preference> preferences = getPreferenceList(getPreferenceScreen(), new ArrayList<>());
            for (Preference preference : preferences) {
                if (preference.getKey().contains("folder_")) {
                    getPreferenceScreen().removePreference(preference);
                }
            }

            // Sorting affects only this fetched list, which is used for display; the stored order
            // is not rewritten here.
            List<Folder> folders = PreferencesHelper.getInstance().getFoldersList();
            Collections.sort(folders,
                    (o1, o2) -> o1.name.compareToIgnoreCase(o2.name));

            // Keys follow sorted position, folder_1 to folder_n, so they change when folders are
            // added or removed; handlers identify folders by title instead.
            int folderCount = 0;

            // Example: stored folders "beta" and "Alpha" sort ignoring case, so "Alpha" gets
            // folder_1 and "beta" folder_2.
            for (Folder folder : folders) {
                folderCount++;
                LongClickPreference preference = new LongClickPreference(requireActivity());
                preference.setTitle(folder.name);
                String summary = "Total Applications: " + folder.getApplicationCountString()
                        + System.lineSeparator() + "Total Urls: " + folder.getUrlCount()
                        + System.lineSeparator() + "Tap to edit";
                preference.setSummary(summary);
                preference.setKey("folder_" + folderCount);
                preference.setOnPreferenceClickListener(preferenceClickFolderListener);
                getPreferenceScreen().addPreference(preference);
            }
        }

        /**
         * A folder is found by comparing its exact name with the tapped entry's title; since
         * createFolder rejects case-insensitive duplicates, each title matches at most one folder.
         */
        Preference.OnPreferenceClickListener preferenceClickFolderListener = preference -> {
            String [] options = new String[] {
                    getString(R.string.select_applications),
                    getString(R.string.add_edit_urls),
                    getString(R.string.remove_folder),
                    getString(R.string.remove_all_items)};

            new AlertDialog.Builder(requireActivity())
                    .setItems(options, ((dialog, which) -> {
                        // The index follows the options array: 0 selects applications, 1 edits
                        // URLs, 2 removes the folder, 3 empties it.
                        if (which == 0) {
                            selectApplicationsClicked(preference.getTitle().toString());
                        } else if (which == 1) {
                            addEditUrlsClicked(preference.getTitle().toString());
                        } else if (which == 2) {
                            DialogUtil.showYesNoDialog(requireActivity(), R.string.remove_folder,
                                    R.string.remove_folder_confirm, ((dialog1, which1) -> {
                                        List<Folder> folders = PreferencesHelper.getInstance().getFoldersList();
                                        // Removes every folder whose name equals the title, saves,
                                        // and rebuilds the list.
                                        folders.removeIf(p -> p.name.contentEquals(preference.getTitle()));
                                        PreferencesHelper.getInstance().setFoldersList(folders);
                                        reloadFolderPreferences();
                                    }));
                        } else if (which == 3) {
                            DialogUtil.showYesNoDialog(requireActivity(), R.string.remove_all_items,
                                    R.string.remove_all_items_in_folder_confirm, ((dialog1, which1) -> {
                                        List<Folder> folders = PreferencesHelper.getInstance().getFoldersList();
                                        Folder folder = folders.stream()
                                                .filter(p -> p.name.contentEquals(preference.getTitle()))
                                                .findFirst()
                                                .orElse(null);
                                        // Both item lists are replaced with empty ones while the
                                        // folder itself is kept.
                                        folder.applications = new ArrayList<>();
                                        folder.urls = new ArrayList<>();
                                        PreferencesHelper.getInstance().setFoldersList(folders);
                                        reloadFolderPreferences();
                                    }));
                        }
                    }))
                    .show();

            return true;
        };

        /**
         * Offers launchable apps only; the same appsToPick list is captured by the dialog
         * callback, so checked-state indexes line up with packages.
         */
        private void selectApplicationsClicked(String folderTitle) {
            AppsGroup allApps = Misc.getInstalledApps(getActivity());

            // Save the apps we can pick as launchable apps
            List<ApplicationInfo> appsToPick = allApps.getLaunchableApplications();

            PackageManager packageManager = getActivity().getPackageManager();

            List<Folder> folders = PreferencesHelper.getInstance().getFoldersList();
            Folder folder = folders.stream()
                    .filter(p -> p.name.contentEquals(folderTitle))
                    .findFirst()
                    .orElse(null);
            // Pre-checks apps already in the folder; when no folder matches or it has no
            // applications, every box starts unchecked.
            boolean[] checkedStates = new boolean[appsToPick.size()];
            String[] appsToPickNames = new String[appsToPick.size()];

            for(int i=0; i < appsToPick.size(); i++) {
                appsToPickNames[i] = appsToPick.get(i).loadLabel(packageManager).toString()
                        + " (" + appsToPick.get(i).packageName + ")";

                if (folder != null && folder.getApplicationCount() > 0) {
                    if (folder.applications.contains(appsToPick.get(i).packageName)) {
                        checkedStates[i] = true;
                    } else {
                        checkedStates[i] = false;
                    }
                } else {
                    checkedStates[i] = false;
                }
            }

            DialogUtil.showMultiChoiceDialog(requireActivity(),
                    R.string.select_applications, appsToPickNames, checkedStates,
                    (newCheckedStates) -> {
                        // The saved list is rebuilt from checked launchable apps only. Example: a
                        // folder holding [a, x] with launchable apps [a, b] pre-checks a; on
                        // confirm it stores [a], so x is dropped unless it is launchable.
                        List<String> applications = new ArrayList<>();

                        for(int index = 0; index < appsToPick.size(); index++) {
                            if(newCheckedStates[index]) {
                                applications.add(appsToPick.get(index).packageName);
                            }
                        }

                        // The folder's application list is replaced as a whole, then saved and the
                        // summaries rebuilt.
                        folder.applications = applications;
                        PreferencesHelper.getInstance().setFoldersList(folders);
                        reloadFolderPreferences();
                    });
        }

        /**
         * URLs are edited as one comma-separated string; the folder lookup uses the exact title.
         */
        private void addEditUrlsClicked(String folderTitle) {
            List<Folder> folders = PreferencesHelper.getInstance().getFoldersList();
            Folder folder = folders.stream()
                    .filter(p -> p.name.contentEquals(folderTitle))
                    .findFirst()
                    .orElse(null);

            // With no folder or no URLs the editor starts empty.
            String urls = folder != null && folder.urls != null && folder.urls.size() > 0
                    ? folder.urls.stream().collect(Collectors.joining(",")) : "";

            DialogUtil.showInputDialog(requireActivity(), R.string.pref_title_add_edit_folder_urls,
                    R.string.pref_summary_folder_urls, urls, newUrls -> {
                        // A cancelled dialog (null) or missing folder changes nothing; an empty
                        // string clears every URL.
                        if (newUrls != null && folder != null) {
                            if (newUrls.isEmpty()) {
                                folder.urls = new ArrayList<>();
                            } else {
                                List<String> urlList = new ArrayList<>();
                                // Example: "a.com, ,b.com " splits into three pieces, trims them,
                                // drops the blank one and stores [a.com, b.com].
                                String[] newUrlsSplit = newUrls.split(",");
                                for (String newUrl : newUrlsSplit) {
                                    String trimmedUrl = newUrl.trim();
                                    if (!trimmedUrl.equals("")) {
                                        urlList.add(trimmedUrl.trim());
                                    }
                                }
                                folder.urls = urlList;
                            }

                            PreferencesHelper.getInstance().setFoldersList(folders);
                            reloadFolderPreferences();
                        }
                    });
        }

        /**
         * Flattens categories and screens recursively into the given list and returns that same
         * list; any other preference, including other group types, is added as a leaf.
         */
        private ArrayList<Preference> getPreferenceList(Preference preference, ArrayList<Preference> list) {
            if(preference instanceof PreferenceCategory || preference instanceof PreferenceScreen) {
                PreferenceGroup pGroup = (PreferenceGroup)preference;
                int pCount = pGroup.getPreferenceCount();
                for(int i = 0; i < pCount; i++)
                    getPreferenceList(pGroup.getPreference(i), list);
            } else {
                list.add(preference);
            }

            return list;
        }

        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

        }
    }
    //endregion

    //region Browser Preference Fragment
    ////////////////////
    // Browser Preference Fragment
    ////////////////////
    public static class BrowserPreferenceFragment extends CustomPreferenceFragmentCompat {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_browser);

            // The start page editor gets a URI keyboard layout.
            EditTextPreference startUrl = findPreference(PreferenceType.browser_home_page.name());
            if (startUrl != null) {
                startUrl.setOnBindEditTextListener(
                        new EditTextPreference.OnBindEditTextListener() {
                            @Override
                            public void onBindEditText(@NonNull EditText editText) {
                                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                            }
                        });
            }

            EditTextPreference urls = findPreference(PreferenceType.urls.name());
            if (urls != null) {
                urls.setOnBindEditTextListener(
                        new EditTextPreference.OnBindEditTextListener() {
                            @Override
                            public void onBindEditText(@NonNull EditText editText) {
                                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                            }
                        });

                // Returning false lets the preference continue to open its edit dialog; the
                // timeout stays disabled until setDisableTimeout(false) is called.
                urls.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // disable the idle timeout while the urls are edited
                        mListener.setDisableTimeout(true);
                        return false;
                    }
                });
            }

            Preference buttonUserAgent = findPreference("buttonUserAgent");
            if (buttonUserAgent != null) {
                // Shows the default user agent string from PreferencesHelper as the button
                // summary.
                buttonUserAgent.setSummary(PreferencesHelper.getInstance().getDefaultUserAgent());
            }

        }

        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

        }
    }
    //endregion

    //region Updates Preference Fragment
    ////////////////////
    // Updates Preference Fragment
    ////////////////////
    public static class UpdatesPreferenceFragment extends CustomPreferenceFragmentCompat {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_updates);

            // Opening the screen starts a check with false and tapping starts one with true;
            // results arrive later as AppUpdateEvent.
            Preference buttonCheckForUpdates = findPreference("buttonCheckForUpdates");

            if (buttonCheckForUpdates != null) {
                UpdateChecker.checkForUpdate(getActivity(), false);

                buttonCheckForUpdates.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        UpdateChecker.checkForUpdate(getActivity(), true);
                        return true;
                    }
                });
            }
        }

        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            DialogFragment dialogFragment = null;
            // Same dialog handling as the power screen: time preferences get the custom picker,
            // anything else the default.
            if (preference instanceof TimePreference) {
                dialogFragment =
                        new TimePreferenceDialogFragmentCompat();
                Bundle bundle = new Bundle(1);
                bundle.putString("key", preference.getKey());
                dialogFragment.setArguments(bundle);
            }

            // If it was one of our custom Preferences, show its dialog
            // Else, let parent handle it.
            if (dialogFragment != null) {
                dialogFragment.setTargetFragment(this, 0);
                dialogFragment.show(getActivity().getSupportFragmentManager(),
                        "androidx.preference" + ".PreferenceDialogFragmentCompat");
            } else {
                super.onDisplayPreferenceDialog(preference);
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            // Registration is tied to onStart and onStop, so events posted while the fragment is
            // stopped are not delivered to it.
            EventBus.getDefault().register(this);
        }

        @Override
        public void onStop() {
            EventBus.getDefault().unregister(this);
            super.onStop();
        }

        /**
         * MAIN thread mode delivers the event on the UI thread, so the summary can be updated
         * directly.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onAppUpdateEvent(AppUpdateEvent event) {
            Preference buttonCheckForUpdates = findPreference("buttonCheckForUpdates");

            if (buttonCheckForUpdates != null) {
                buttonCheckForUpdates.setSummary(event.message);
            }
        }


        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

        }
    }
    //endregion

    //region Remote Preference Fragment
    ////////////////////
    // Remote Preference Fragment
    ////////////////////
    public static class RemotePreferenceFragment extends CustomPreferenceFragmentCompat {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_remote);
        }

        @Override
        public void onStart() {
            super.onStart();
            EventBus.getDefault().register(this);
        }

        @Override
        public void onStop() {
            EventBus.getDefault().unregister(this);
            super.onStop();
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onInternalEvent(InternalEvent event) {
            // On registration success the licence banner, the remote status preferences and
            // automatic config polling are refreshed; on failure only a toast is shown.
            if (event.Type == "TYPE_REMOTE_REGISTRATION_SUCCESS") {
                mListener.handleLicensedPrefs(getPreferenceScreen());
                SettingsActivity.handleRemoteStatus(getActivity(),getPreferenceScreen());
                AppState.setupAutomaticConfigPolling(getActivity());
            } else if (event.Type == "TYPE_REMOTE_REGISTRATION_FAIL") {
                Toast.makeText(getActivity(), R.string.failed_to_register_device, Toast.LENGTH_SHORT).show();
            }
        }


        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Captured once for use by the dialogs opened from the click handlers below.
            FragmentManager fm = getActivity().getSupportFragmentManager();

            final PreferenceScreen screen = getPreferenceScreen();

            // Applies the current registration state to the screen before the handlers are
            // attached.
            handleRemoteStatus(getActivity(),screen);

            Preference buttonSignUp = findPreference("buttonSignUp");

            if (buttonSignUp != null) {
                buttonSignUp.setOnPreferenceClickListener(preference -> {
                    signUp();
                    return true;
                });
            }

            Preference buttonRegistrationKey = findPreference("buttonRegistrationKey");

            if (buttonRegistrationKey != null) {
                buttonRegistrationKey.setOnPreferenceClickListener(preference -> {
                    // The registration-key button acts as register when unregistered and logout
                    // when registered; handleRemoteStatus changes its title to match.
                    if(!PreferencesHelper.getInstance().isRemotelyRegistered()) {

                        // make sure the timeout doesn't close this screen!
                        mListener.setDisableTimeout(true);

                        // A Play Services problem only warns; registration still proceeds.
                        if (!Misc.checkPlayServicesResolve(getActivity(), false)) {
                            Toast.makeText(getActivity(), R.string.play_services_remote_management_error, Toast.LENGTH_LONG).show();
                        }

                        // start polling
                        PollingJobIntentService.startPoll(requireActivity(),
                                new Intent(requireActivity(), PollingJobIntentService.class));

                        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_terms, null);
                        TextView textView = view.findViewById(R.id.termsText);
                        if (textView != null) {
                            // LinkMovementMethod makes links inside the terms text clickable.
                            textView.setMovementMethod(LinkMovementMethod.getInstance());
                        }

                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.terms)
                                .setView(view)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // DialogFragment.show commits its transaction
                                        // asynchronously, so the fields assigned right after are
                                        // in place before the dialog builds its view.
                                        RegistrationKeyDialog registrationKeyDialog = new RegistrationKeyDialog();
                                        registrationKeyDialog.show(fm, "registrationKeyDialog");
                                        registrationKeyDialog.mRegistrationKey = PreferencesHelper.getInstance().getRegistrationKey();
                                        registrationKeyDialog.mScreen = getPreferenceScreen();
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, null)
                                .create()
                                .show();
                    } else {
                        // Show logout prompt
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.pref_title_remote_logout)
                                .setMessage(R.string.remote_logout)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        try {
                                            // Local registration is cleared only after a
                                            // successful server response. An HTTP error or network
                                            // failure leaves the device registered and shows a
                                            // toast. The reply may come after this screen is left,
                                            // so it works with the application context.
                                            final Context context = requireActivity().getApplicationContext();
                                            KioskLauncher.klrClient.deregisterDevice(PreferencesHelper.getInstance().getSubscriptionKey(),
                                                    new DeregisterDeviceBody(PreferencesHelper.getInstance().getDeviceUID()))
                                                    .enqueue(new Callback<ResponseBody>() {
                                                        @Override
                                                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                                            if (response.isSuccessful()) {
                                                                PreferencesHelper.getInstance().disconnectRemoteManagement();
                                                                // handleRemoteStatus skips its title updates when
                                                                // getActivity() is null, as when the reply arrives
                                                                // after the fragment has detached.
                                                                handleRemoteStatus(getActivity(), screen);
                                                                if (mListener != null) {
                                                                    mListener.handleLicensedPrefs(screen);
                                                                }
                                                                // Polling is restarted with the application context
                                                                // after local registration is cleared.
                                                                PollingJobIntentService.startPoll(context,
                                                                        new Intent(context, PollingJobIntentService.class));
                                                            } else {
                                                                Toast.makeText(context, R.string.failed_to_log_device_out, Toast.LENGTH_SHORT).show();
                                                            }
                                                        }

                                                        @Override
                                                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                                                            Timber.d(t);
                                                            Toast.makeText(context, R.string.failed_to_log_device_out, Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                        } catch (Exception e) {
                                            Timber.d(e);
                                        }
                                    }
                                })
                                .setNegativeButton(android.R.string.no, null).show();
                    }

                    return true;
                });
            }

            Preference buttonConnectionDiagnostics = findPreference("buttonConnectionDiagnostics");

            if (buttonConnectionDiagnostics != null) {
                buttonConnectionDiagnostics.setOnPreferenceClickListener(preference -> {
                    try {
                        // The stored token is re-sent first, then the current token is fetched and
                        // shown; any exception from starting either step is logged and the
                        // diagnostic dialog below still appears.
                        RemoteCommunication.sendFCMToken(null);

                        FirebaseMessaging.getInstance().getToken()
                                .addOnSuccessListener(s -> {
                                    Toast.makeText(getActivity(), "FCM Token: " + s,
                                            Toast.LENGTH_LONG).show();
                                }).addOnFailureListener(getActivity(), e -> {
                                    Toast.makeText(getActivity(), "Unable to retrieve FCM Token",
                                            Toast.LENGTH_LONG).show();
                                    Timber.d(e);
                                });
                    } catch (Exception e) {
                        Timber.d(e);
                    }

                    try {

                        // The report is built in layers: a Pushy line when Play Services is
                        // missing or Pushy is forced, then an FCM line that replaces it, then the
                        // device id and heartbeat state.
                        String diagnosticInfo = "";
                        String playServicesStatus = Misc.playServicesInstalled(requireActivity())
                                ? "Success: Play Services Installed." : "Warning: Play Services NOT Installed.";

                        if (!Misc.playServicesInstalled(requireActivity()) || BuildConfig.FORCE_PUSHY) {
                            diagnosticInfo += Pushy.isRegistered(requireActivity())
                                    ? "Success: Device is registered for push notifications (Pushy)"
                                    + " token = " + Pushy.getDeviceCredentials(requireActivity()).token
                                    + "."
                                    : "Failure: Device is not registered for push notifications (Pushy).";
                        }

                        // the FCM status replaces the Pushy status
                        if (!PreferencesHelper.getInstance().sentFCMTokenToServer()
                                && Misc.playServicesInstalled(requireActivity())) {
                            diagnosticInfo = KioskLauncher.pushFailMessage != null
                                    ? "Failure: FCM Push token not sent to server " + KioskLauncher.pushFailMessage + "."
                                    : "Failure: FCM Push token not yet sent to server.";
                        } else if (PreferencesHelper.getInstance().sentFCMTokenToServer()) {
                            diagnosticInfo = "Success: Device is registered for FCM push notifications.";
                        }

                        String deviceID = PreferencesHelper.getInstance().getDeviceUID();
                        diagnosticInfo += "\nDevice Registration Identifier: " + deviceID + ".";

                        // A failed heartbeat also restarts polling as a side effect of running the
                        // diagnostics.
                        if (KioskLauncher.heartbeatFail) {
                            PollingJobIntentService.startPoll(requireActivity(),
                                    new Intent(requireActivity(), PollingJobIntentService.class));
                            diagnosticInfo += "\nFailure: Device is not able to connect to the heartbeat server, error: "
                                    + (KioskLauncher.heartbeatFailMessage != null ? KioskLauncher.heartbeatFailMessage
                                    : "Unknown connection issue.") + ".";
                        } else {
                            diagnosticInfo += "\nSuccess: Device can communicate with heartbeat server.";
                        }

                        // The Play Services line is prepended when the message is assembled below.
                        diagnosticInfo += "\n";

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(requireActivity());
                        alertDialogBuilder
                                .setTitle(R.string.diagnostic_results)
                                .setMessage(playServicesStatus + "\n" + diagnosticInfo)
                                .setPositiveButton(android.R.string.ok, (dialog, i) -> {
                                    // On OK the Play Services check runs again with true when the
                                    // services are installed.
                                    if (Misc.playServicesInstalled(requireActivity())) {
                                        Misc.checkPlayServicesResolve(requireActivity(), true);
                                    }
                                }).show();
                    } catch (Exception e) {
                        Timber.d(e);
                    }

                    return true;
                });
            }
        }

        /**
         * Opens the sign-up information page in a custom tab when a suitable provider package is
         * found, otherwise with a plain ACTION_VIEW intent; any failure shows a toast.
         */
        private void signUp() {
            try {
                String customTabPackageName = CustomTabsHelper.getPackageNameToUse(getActivity());

                if (customTabPackageName == null) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.kbremote_more_info_url))));
                } else {
                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

                    // Styles the custom tab with the app's cyan toolbar colour, the page title and
                    // a back-arrow close icon.
                    builder.setToolbarColor(ContextCompat.getColor(getActivity(), R.color.material_cyan_primary));
                    builder.setShowTitle(true);

                    builder.setCloseButtonIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_arrow_back_24dp));

                    CustomTabsIntent customTabsIntent = builder.build();
                    customTabsIntent.launchUrl(getActivity(), Uri.parse(getString(R.string.kbremote_more_info_url)));
                }
            } catch (Exception e) {
                Toast.makeText(getActivity(), getString(R.string.web_intent_error), Toast.LENGTH_LONG).show();
            }
        }
    }
    //endregion

    //region Admin Preference Fragment
    ////////////////////
    // Admin Preference Fragment
    ////////////////////
    public static class AdminPreferenceFragment extends CustomPreferenceFragmentCompat {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_admin);
        }

        @Override
        public void onStart() {
            super.onStart();
            EventBus.getDefault().register(this);
        }

        @Override
        public void onStop() {
            EventBus.getDefault().unregister(this);
            super.onStop();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only the logging switch triggers work here: the logging trees are re-planted so the
            // new setting takes effect.
            if (key.equals(PreferenceType.enable_logging.name())) {
                KioskLauncher.getInstance().plantLoggingTrees();
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onInternalEvent(InternalEvent event) {
            // Upload success shows the returned identifier in a configuration address; log upload
            // results and failures get a dialog or toast.
            if (event.Type == "TYPE_JSON_UPLOAD_SUCCESS") {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.title_json_uploaded)
                        .setMessage("Your unique configuration Url is:\nremote.example/c/" + event.Message +
                                "\n\nThis file will be automatically deleted in 15 minutes. " +
                                "You must host this file on your own web server.")
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            } else if (event.Type == "TYPE_JSON_UPLOAD_FAIL") {
                Toast.makeText(getActivity(), R.string.json_failed_to_upload, Toast.LENGTH_LONG)
                        .show();
            } else if (event.Type == "TYPE_LOG_UPLOAD_SUCCESS") {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.title_logs_uploaded)
                        .setMessage(R.string.logs_uploaded)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            } else if (event.Type == "TYPE_LOG_UPLOAD_FAIL") {
                Toast.makeText(getActivity(), R.string.logs_failed_to_upload, Toast.LENGTH_LONG)
                        .show();
            }
        }


        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            Preference buttonSystemSettings = findPreference("buttonSystemSettings");

            if (buttonSystemSettings != null) {
                buttonSystemSettings.setOnPreferenceClickListener(preference -> {
                    try {
                        // Opens the device's main settings; errors are logged and the tap still
                        // counts as handled.
                        Intent setIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                        getActivity().startActivity(setIntent);
                    } catch (Exception e) {
                        Timber.d(e);
                    }
                    return true;
                });
            }

            Preference buttonExitLauncher = findPreference("buttonExitLauncher");

            if (buttonExitLauncher != null) {
                buttonExitLauncher.setOnPreferenceClickListener(preference -> {
                    // Same timed exit as the menu item and the exit intent extra.
                    DeviceOwner.resetLauncherWithTimerWithSafetyCheck(requireActivity());
                    return true;
                });
            }

            Preference buttonExitLauncherAlternative = findPreference("buttonExitLauncherAlternative");

            if (buttonExitLauncherAlternative != null) {
                buttonExitLauncherAlternative.setOnPreferenceClickListener(preference -> {
                    HomeAppsUtil.showLauncherPickerDialog(requireActivity());
                    return true;
                });
            }

            Preference buttonExitLauncherAlternative2 = findPreference("buttonExitLauncherAlternative2");

            if (buttonExitLauncherAlternative2 != null) {
                // The cast assumes the host activity is SettingsActivity; the nested class can
                // call the outer class's private resetLauncherForExit.
                buttonExitLauncherAlternative2.setOnPreferenceClickListener(preference -> {
                    ((SettingsActivity) requireActivity()).resetLauncherForExit();
                    return true;
                });
            }

            Preference buttonDownloadConfig = findPreference("buttonDownloadConfig");

            if(buttonDownloadConfig != null) {
                // The summary is set once when the screen is created: the configured URL for a
                // local setup, remote management when registered, or the not-configured text.
                if (PreferencesHelper.getInstance().automaticConfigEnabled()) {
                    if (!PreferencesHelper.getInstance().isRemotelyRegistered()) {
                        buttonDownloadConfig.setSummary("Download from: " +
                                PreferencesHelper.getInstance().getAutomaticConfigUrl());
                    } else {
                        buttonDownloadConfig.setSummary("Download from: Remote Management");
                    }
                } else {
                    buttonDownloadConfig.setSummary(R.string.automatic_config_not_configured);
                }

                buttonDownloadConfig.setOnPreferenceClickListener(preference -> {
                    // Tapping does nothing when automatic configuration is disabled; otherwise a
                    // poll starts with its third argument set to true.
                    if (PreferencesHelper.getInstance().automaticConfigEnabled()) {
                        Intent intent = new Intent(getActivity(), AutomaticConfigPollingIntentService.class);
                        AutomaticConfigPollingIntentService.startPoll(getActivity(), intent, true);
                    }

                    return true;
                });
            }

            Preference buttonCreateJSON = findPreference("buttonCreateJSON");

            if(buttonCreateJSON != null) {
                buttonCreateJSON.setOnPreferenceClickListener(preference -> {
                    // One listener serves both buttons: the neutral button excludes passwords and
                    // the positive button includes them, passed on as the negated flag.
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            boolean excludePasswords;

                            if (which == DialogInterface.BUTTON_NEUTRAL) {
                                excludePasswords = true;
                            } else {
                                excludePasswords = false;
                            }

                            ConfigSharedPreferences.uploadJsonFile(
                                    PreferenceManager.getDefaultSharedPreferences(getActivity()),
                                    !excludePasswords, getActivity());
                        }
                    };

                    // onInternalEvent above shows the result for the JSON upload success and
                    // failure event types.
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.title_json_upload)
                            .setMessage(R.string.json_upload)
                            .setPositiveButton(android.R.string.ok, dialogClickListener)
                            .setNeutralButton(R.string.json_exclude_passwords, dialogClickListener)
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();

                    return true;
                });
            }

            Preference buttonUploadLogs = findPreference("buttonUploadLogs");

            if(buttonUploadLogs != null) {
                buttonUploadLogs.setOnPreferenceClickListener(preference -> {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.title_logs_upload)
                            .setMessage(R.string.logs_upload)
                            .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                                // Logs a forced-upload entry through ObjectBoxJobIntentService
                                // with its flag set to true; the result events are handled in
                                // onInternalEvent.
                                LogEntry logEntry = new LogEntry(0L, new Date(), "Forced log upload");
                                ObjectBoxJobIntentService.log(requireActivity(), logEntry, true);
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();

                    return true;
                });
            }

            Preference buttonRestartApplication = findPreference("buttonRestartApplication");

            if(buttonRestartApplication != null) {
                buttonRestartApplication.setOnPreferenceClickListener(preference -> {
                    // Restarts the application with a delay argument of 1000.
                    AppState.restartApplication(getActivity(), 1000);
                    return true;
                });
            }

        }

        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            DialogFragment dialogFragment = null;
            // Password preferences get their own dialog fragment with the key argument; all others
            // use the default handling.
            if (preference instanceof PasswordPreference) {
                dialogFragment =
                        new PasswordPreferenceDialogFragmentCompat();
                Bundle bundle = new Bundle(1);
                bundle.putString("key", preference.getKey());
                dialogFragment.setArguments(bundle);
            }

            // If it was one of our custom Preferences, show its dialog
            // Else, let parent handle it.
            if (dialogFragment != null) {
                dialogFragment.setTargetFragment(this, 0);
                dialogFragment.show(getActivity().getSupportFragmentManager(),
                        "androidx.preference" + ".PreferenceDialogFragmentCompat");
            } else {
                super.onDisplayPreferenceDialog(preference);
            }
        }
    }
    //endregion

    //region About Preference Fragment
    ////////////////////
    // About Preference Fragment
    ////////////////////
    public static class AboutPreferenceFragment extends CustomPreferenceFragmentCompat {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_about);
        }

        /**
         * Success clears the licence locally, refreshes the licence button, shows the banner again
         * when the fragment still has an activity, and confirms with a toast; failure shows the
         * returned message.
         */
        final LicenceDeactivationListener deactivationListener = new LicenceDeactivationListener() {
            @Override
            public void onDeactivationSuccess() {
                LicenceHelper.getInstance().deactivateLicence(getActivity());

                PreferenceScreen prefScreen = getPreferenceScreen();

                handleActivationStatus(getActivity(), prefScreen);

                if(getActivity() != null) {
                    handleLicenceBanner(getActivity());
                }

                Toast.makeText(getActivity(), getString(R.string.licence_deactivated), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onDeactivationFailure(String message) {
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }
        };


        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            final PreferenceScreen prefScreen = getPreferenceScreen();

            FragmentManager fm = getActivity().getSupportFragmentManager();

            // Sets the licence button text before its click handler is attached below.
            handleActivationStatus(getActivity(), prefScreen);

            // re-attach the prefs screen to restored dialogs
            if (savedInstanceState != null) {
                // After a restore the fragment manager recreates these dialogs, but the licence
                // dialog's screen field is not restored, so it is re-attached here.
                LicenceDialog licenceDialog = (LicenceDialog) fm.findFragmentByTag("licenceDialog");
                if (licenceDialog != null) {
                    licenceDialog.mScreen = prefScreen;
                }

                PermissionsDialog permissionsDialog = (PermissionsDialog) fm.findFragmentByTag("permissionsDialog");
                if (permissionsDialog != null) {
                    permissionsDialog.ignoreNagPreference = true;
                }
            }

            Preference buttonInstallationID = findPreference("buttonInstallationID");

            if (buttonInstallationID != null) {
                buttonInstallationID.setSummary(PreferencesHelper.getInstance().getDeviceUID());
            }

            // Created once per onActivityCreated and reused for each tap on the permissions
            // button.
            PermissionsDialog permissionsDialog = new PermissionsDialog();
            permissionsDialog.ignoreNagPreference = true;
            permissionsDialog.preventAutoDismiss = true;

            Preference buttonPermissions = findPreference("buttonPermissions");
            if (buttonPermissions != null) {
                buttonPermissions.setOnPreferenceClickListener(preference -> {
                    permissionsDialog.show(fm, "permissionsDialog");
                    return true;
                });
            }

            Preference buttonEnterLicenceKey = findPreference("buttonEnterLicenceKey");
            if (buttonEnterLicenceKey != null) {
                // An activated licence leads to a confirmation and remote deactivation; otherwise
                // the licence dialog opens with this screen so onLicenseDialogFinish can refresh
                // it.
                buttonEnterLicenceKey.setOnPreferenceClickListener(preference -> {
                    if (LicenceHelper.getInstance().isActivated()) {
                        new AlertDialog.Builder(requireActivity())
                                .setTitle(R.string.deactivate_licence)
                                .setMessage(R.string.deactivate_licence_message)
                                .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                                    String licenceKey = LicenceHelper.getInstance().getLicenceKey();
                                    // An empty stored key skips the remote call, so nothing
                                    // changes and no toast appears.
                                    if (!licenceKey.equals("")) {
                                        RemoteCommunication.deactivateLicence(deactivationListener, licenceKey);
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel,null)
                                .create()
                                .show();
                    } else {
                        final LicenceDialog licenceDialog = new LicenceDialog();
                        licenceDialog.show(fm, "licenceDialog");
                        licenceDialog.mScreen = prefScreen;
                    }

                    return true;
                });
            }

            Preference buttonChangelog = findPreference("buttonChangelog");
            if (buttonChangelog != null) {
                // The summary is a fixed string rather than read from the build configuration.
                buttonChangelog.setSummary("1.6.7 (Build 194) Package com.velsarel.kiosklauncher");
                buttonChangelog.setOnPreferenceClickListener(preference -> {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.changelog_url))));
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), getString(R.string.web_intent_error), Toast.LENGTH_LONG).show();
                    }
                    return true;
                });
            }

            Preference buttonProvisioningStatus = findPreference("buttonProvisioningStatus");
            if (buttonProvisioningStatus != null) {
                // Shows whether DeviceOwner reports a provisioned device or a local install;
                // tapping opens the provisioning page.
                buttonProvisioningStatus.setSummary(DeviceOwner.isDeviceProvisioned(getActivity())
                        ? getString(R.string.provisioned) : getString(R.string.local_install));
                buttonProvisioningStatus.setOnPreferenceClickListener(preference -> {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.provisioning_url))));
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), getString(R.string.web_intent_error), Toast.LENGTH_LONG).show();
                    }
                    return true;
                });
            }

            Preference buttonDocumentation = findPreference("buttonDocumentation");
            if (buttonDocumentation != null) {
                buttonDocumentation.setOnPreferenceClickListener(preference -> {
                    try {
                        // Like the other link buttons, a failing view intent shows the web error
                        // toast instead of closing the screen.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.documentation_url))));
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), getString(R.string.web_intent_error), Toast.LENGTH_LONG).show();
                    }
                    return true;
                });
            }

            Preference buttonPrivacyPolicy = findPreference("buttonPrivacyPolicy");
            if (buttonPrivacyPolicy != null) {
                buttonPrivacyPolicy.setOnPreferenceClickListener(preference -> {
                    try {
                        // Opens a fixed privacy policy address with ACTION_VIEW; failure shows the
                        // same web error toast.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.iubenda.com/privacy-policy/YOUR_POLICY_ID")));
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), getString(R.string.web_intent_error), Toast.LENGTH_LONG).show();
                    }
                    return true;
                });
            }

        }

    }
    //endregion

}
