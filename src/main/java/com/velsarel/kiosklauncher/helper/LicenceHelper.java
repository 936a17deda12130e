/*
 * Singleton that decides whether the launcher counts as licensed, using flags in two private
 * SharedPreferences files and the remote-management state held by PreferencesHelper. init must run
 * once before getInstance. It keeps the preference handles and preloads the snackbar strings from
 * the application context. isUnlicensed combines a remote registered flag, a local activation flag
 * and a timed trial measured from a stored start timestamp, and canLaunchApps applies the remote
 * trial and subscription checks; each can optionally show a snackbar or toast. activateLicence and
 * deactivateLicence write the activation flag and key that isActivated and getLicenceKey read.
 */
package com.velsarel.kiosklauncher.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.velsarel.kiosklauncher.BuildConfig;
import com.velsarel.kiosklauncher.R;

import timber.log.Timber;

public class LicenceHelper {
    public static String ACTIVATION_PREFERENCES = "Activation";

    private final SharedPreferences klremotePrefs;
    private final SharedPreferences activationPrefs;
    private final String unlicensed_snackbar;
    private final String unlicensed_snackbar_trial_finished;

    private final String trial_activated;

    /**
     * Despite the name this is a span in milliseconds, added to the stored trial start timestamp:
     * 432000000 ms is 5 × 86400000, so five days.
     */
    final long TRIAL_DAYS = 432000000L;

    /**
     * Set by the first init call and never replaced afterwards; getInstance throws until it
     * exists.
     */
    private static LicenceHelper sInstance = null;
    public static void init(Context context) {
        if (sInstance == null) {
            // The application context is used so the singleton holds no Activity; later init calls
            // are ignored.
            sInstance = new LicenceHelper(context.getApplicationContext());
        }
    }

    private LicenceHelper(Context context) {
        klremotePrefs = context.getSharedPreferences("remote_prefs",Context.MODE_PRIVATE);
        activationPrefs = context.getSharedPreferences(ACTIVATION_PREFERENCES,Context.MODE_PRIVATE);

        unlicensed_snackbar = context.getString(R.string.unlicensed_snackbar);
        unlicensed_snackbar_trial_finished = context.getString(R.string.unlicensed_snackbar_trial_finished);

        trial_activated = context.getString(R.string.trial_activated);
    }

    public static LicenceHelper getInstance() {
        if (sInstance == null) {
            // Thrown when init has not run yet, since the singleton cannot be built without a
            // Context.
            throw new IllegalArgumentException(
                "Should use getInstance(Context) at least once before using this method.");
        }
        return sInstance;
    }

    private boolean isRemotelyRegistered() {
        return klremotePrefs.getBoolean("registered", false);
    }

    public boolean isActivated() {
        return activationPrefs.getBoolean("activated", false);
    }

    public boolean isRunningInTrialMode() {
        // Both keys default to 0 and false, so a trial that was never started is reported as not
        // running.
        long trialStartTime = activationPrefs.getLong("trialStarted", 0L);
        boolean trialMode = activationPrefs.getBoolean("trialMode", false);
        long trialEndTime = trialStartTime + this.TRIAL_DAYS;

        // True only when the trial flag is set, the start is not in the future and now is before
        // start plus TRIAL_DAYS. For example, a trial started two days ago gives true with three
        // days left, and a start ahead of the clock gives false.
        if (!trialMode || trialStartTime <= System.currentTimeMillis())
            return trialMode && trialEndTime > System.currentTimeMillis();

        return false;

    }

    public String getTrialDaysRemainingSummary() {
        long trialStartTime = activationPrefs.getLong("trialStarted", 0L);
        long trialEndTime = trialStartTime + this.TRIAL_DAYS;
        long trialTimeRemaining = trialEndTime - System.currentTimeMillis();
        // Whole days and leftover hours come from integer division: 90000000 ms remaining gives 1
        // day and 25 % 24 = 1 hour.
        int days = (int) (trialTimeRemaining / (1000 * 60 * 60 * 24));
        int hours = (int) (trialTimeRemaining / (1000*60*60) % 24);
        return String.format("%s day(s) %s hour(s) remaining in trial", String.valueOf(days), String.valueOf(hours));
    }

    public boolean hasRunInTrialMode() {
        return (activationPrefs.getBoolean("trialMode", false));
    }

    public Boolean isUnlicensed(boolean showUnlicensedSnackBarNotice, View parentView, Snackbar snackbar) {
        // Unlicensed means that none of the remote registered flag, the local activation or a
        // running trial holds.
        boolean unlicensed = !isRemotelyRegistered() && !isActivated() && !isRunningInTrialMode();
        if (unlicensed)
        {
            // The notice appears only when the caller asks for it, no provisioning registration
            // key is stored and a parent view exists; otherwise the result is returned with no UI.
            if (showUnlicensedSnackBarNotice && PreferencesHelper.getInstance().getProvisioningRegistrationKey().equals("") && parentView != null) {
                showUnlicensedSnackbar(parentView, snackbar);
            }
        }
        else
        {
            // Once licensed, a notice still on screen is taken down.
            if (snackbar != null && snackbar.isShown())
                snackbar.dismiss();
        }
        return unlicensed;
    }

    private void showUnlicensedSnackbar(View parentView, Snackbar snackbar) {
        try {
            if (parentView != null) {
                if (snackbar == null)
                    snackbar = Snackbar.make(parentView, this.unlicensed_snackbar, Snackbar.LENGTH_INDEFINITE);

                // Only called while unlicensed, so a set trialMode flag here means the trial has
                // ended. An unset flag marks the first unlicensed display, which starts the trial
                // through PreferencesHelper.
                if (this.hasRunInTrialMode()) {
                    snackbar.setText(this.unlicensed_snackbar_trial_finished);
                } else {
                    snackbar.setText(this.unlicensed_snackbar);

                    // First time unlicensed: start the trial.
                    PreferencesHelper.getInstance().setRunInTrialMode();
                }

                // The dismiss action is added unless the trial has already run and is no longer
                // running, so after an expired trial the indefinite bar has no action button. The
                // empty listener is enough because Snackbar dismisses itself when its action is
                // tapped.
                if (!this.hasRunInTrialMode() || this.isRunningInTrialMode()) {
                    snackbar.setAction(R.string.dismiss, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    });
                }
                // Avoids calling show again on a bar that is already visible.
                if (!snackbar.isShown())
                    snackbar.show();
            }
        } catch (Exception err) {
            Timber.d(err);
        }
    }

    public Boolean canLaunchApps(Context context, boolean toasty, String feature)
    {
        // Starts as allowed. Without PreferencesHelper remote registration it is revoked unless a
        // local licence is activated or the trial is running. With remote registration it is
        // revoked when either the remote trial or the remote subscription has expired.
        boolean allowed = true;

        // Not remotely managed.
        if (!PreferencesHelper.getInstance().isRemotelyRegistered()) {
            // not activated or running in trial mode.
            if (!isActivated() && !isRunningInTrialMode())
                allowed = false;

        } else {
            // remotely managed will have either trial mode or a subscription.
            if (PreferencesHelper.getInstance().isRemotelyRegistered() && (PreferencesHelper.getInstance().hasRemoteTrialExpired() || PreferencesHelper.getInstance().hasRemoteSubscriptionExpired()))
                allowed=false;
        }

        // toasty only controls the notice; the returned value is the same either way.
        if (toasty && !allowed)
            showLicensedFeatureNoticeIncludingRemoteManagement(context, feature);

        return allowed;
    }

    public Boolean isAllowedAllFeatures() {
        // Returns true unconditionally; no stored state is consulted.
        return true;
    }

    public Boolean isLicensedBuild() {
        // The BuildConfig flag makes a licensed build count as licensed whatever the stored state.
        return BuildConfig.LICENSED_VERSION || isRemotelyRegistered() || isActivated();
    }

    private void showLicensedFeatureNotice(Context context, String feature) {
        // The toast is suppressed for a licensed build. The feature is appended in parentheses, so
        // "camera" adds " (camera)" after the message.
        if (!isLicensedBuild()) {
            Toast.makeText(context, context.getString(R.string.licensedfeature)
                    + " (" + feature + ")"
                    , Toast.LENGTH_SHORT).show();
        }

    }

    public void showLicensedFeatureNoticeIncludingRemoteManagement(Context context, String feature) {
        // Under remote management an expired trial takes precedence over an expired subscription,
        // at most one toast is shown and the local notice is never reached; with neither expired
        // nothing is shown.
        if(PreferencesHelper.getInstance().isRemotelyRegistered())
        {
            if(PreferencesHelper.getInstance().hasRemoteTrialExpired())
            {
                Toast.makeText(context, R.string.remote_trial_expired_launch_apps, Toast.LENGTH_LONG).show();
                return;
            }
            if(PreferencesHelper.getInstance().hasRemoteSubscriptionExpired())
            {
                Toast.makeText(context, R.string.remote_subscription_expired_launch_apps, Toast.LENGTH_LONG).show();
            }
            return;
        }
        LicenceHelper.getInstance().showLicensedFeatureNotice(context, feature);
    }

    public void activateLicence(Context context, String licenceKey) {
        SharedPreferences.Editor activationPrefsEditor = activationPrefs.edit();
        // apply() writes in the background, yet isActivated sees the new flag immediately.
        activationPrefsEditor.putBoolean("activated", true);
        activationPrefsEditor.putString("licenseKey", licenceKey);
        activationPrefsEditor.apply();

        // A null context stores the licence without any feedback.
        if (context != null)
            Toast.makeText(context, context.getString(R.string.licence_activated), Toast.LENGTH_SHORT).show();
    }

    public void deactivateLicence(Context context) {
        SharedPreferences.Editor activationPrefsEditor = activationPrefs.edit();
        activationPrefsEditor.putBoolean("activated", false);
        activationPrefsEditor.putString("licenseKey", "");
        activationPrefsEditor.apply();

        // Unlike activateLicence, this uses context without a null check, so callers must pass
        // one.
        Toast.makeText(context, context.getString(R.string.licence_deactivated), Toast.LENGTH_SHORT).show();
    }

    public String getLicenceKey() {
        // Empty when no key has been stored or after deactivateLicence.
        return activationPrefs.getString("licenseKey", "");
    }

}
