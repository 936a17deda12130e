/*
 * Turns three SharedPreferences stores into typed kiosk settings, through one process-wide
 * instance that init creates and getInstance returns. Most getters read the default preference
 * store and fall back to a resource default. Many getters return a fixed value whenever
 * LicenceHelper.isAllowedAllFeatures() is false, so the answer tracks the licence state at the
 * moment of the call. Remote-management state such as registration, keys, SAS strings, the device
 * UID and installed-app caches sits in a separate "remote_prefs" store, and trial and provisioning
 * flags sit in the store named by LicenceHelper. Icons and folders are kept as Gson JSON lists,
 * while URLs and times are delimited strings parsed again on every read.
 */
package com.velsarel.kiosklauncher.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.SystemClock;

import androidx.preference.PreferenceManager;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.velsarel.kiosklauncher.R;
import com.velsarel.kiosklauncher.azure.PreferenceType;
import com.velsarel.kiosklauncher.model.AppDrawerItem;
import com.velsarel.kiosklauncher.model.Folder;
import com.velsarel.kiosklauncher.model.Icon;
import com.velsarel.kiosklauncher.util.AppState;
import com.velsarel.kiosklauncher.util.DeviceOwner;
import com.velsarel.kiosklauncher.util.Misc;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import timber.log.Timber;

/**
 * Holds no cached setting values, only store handles, so every getter reflects what was last
 * written, including writes made elsewhere through the same stores.
 */
public class PreferencesHelper {
    /**
     * Key in the remote store under which generateDeviceUID saves the device identifier and
     * getDeviceUID reads it.
     */
    private final String DEVICE_UID_PREF = "device_uid";
    private final Resources res;
    /**
     * Default preference store holding the user-facing settings, keyed by PreferenceType names,
     * plus the crash, logging, upgrade and wipe bookkeeping keys.
     */
    private final SharedPreferences prefs;
    /**
     * Store for remote-management data: the registration flag, keys, SAS strings, device UID,
     * default user agent and installed-app caches.
     */
    private final SharedPreferences klremotePrefs;
    /**
     * Store for activation data: the trial flag and its start time, the post-provisioning flag and
     * the settings level written by upgradePreferences.
     */
    private final SharedPreferences activationPrefs;
    /**
     * Width in milliseconds of the window that groups crashes in setCrashCount; 30000 ms is 30
     * seconds of elapsed realtime between one crash and the next.
     */
    private long crashWindow = 30000;
    /**
     * Taken once in the constructor and queried on every gated getter, so changes in licence state
     * show up without rebuilding this helper.
     */
    private final LicenceHelper licenceHelper;

    /**
     * Single shared instance, set only by init.
     */
    private static PreferencesHelper sInstance;

    /**
     * Builds the instance only on the first call with a non-null context, and later calls ignore
     * their argument and return the same object. A null context before any instance exists returns
     * null. Keeping the application context means no Activity is held by the singleton.
     */
    public static PreferencesHelper init(Context context) {
        if (sInstance == null && context != null) {
            sInstance = new PreferencesHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Fails with an exception when init has not yet built the instance, so init must run first,
     * typically at application start.
     */
    public static PreferencesHelper getInstance() {
        if (sInstance != null) return sInstance;

        throw new IllegalArgumentException("Should use getInstance(Context) at least once before using this method.");
    }

    /**
     * Opens all three stores and takes the LicenceHelper instance, which must already be
     * obtainable at this point. It then runs upgradePreferences, so every construction checks the
     * stored settings level.
     */
    private PreferencesHelper(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        klremotePrefs = context.getSharedPreferences("remote_prefs", Context.MODE_PRIVATE);
        activationPrefs = context.getSharedPreferences(LicenceHelper.ACTIVATION_PREFERENCES, Context.MODE_PRIVATE);
        res = context.getResources();
        licenceHelper = LicenceHelper.getInstance();
        upgradePreferences();
    }

    /**
     * Reads true until setFirstLaunch has written false, because the default for a missing key is
     * true.
     */
    public boolean isFirstLaunch() {
        return prefs.getBoolean("firstLaunchStandard", true);
    }

    /**
     * Writes only while the flag is still true, so repeat calls after the first launch do no store
     * writes.
     */
    public void setFirstLaunch() {
        if (isFirstLaunch()) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("firstLaunchStandard", false);
            editor.apply();
        }
    }

    /**
     * Marks trial mode and records the start in wall-clock milliseconds. A second call overwrites
     * the start time with the current time.
     */
    public void setRunInTrialMode() {
        SharedPreferences.Editor editor = activationPrefs.edit();
        editor.putBoolean("trialMode", true);
        editor.putLong("trialStarted", System.currentTimeMillis());
        editor.apply();
    }

    /**
     * One-way flag in the activation store, and nothing in this class sets it back to false.
     */
    public void setPostProvisioningComplete() {
        SharedPreferences.Editor editor = activationPrefs.edit();
        editor.putBoolean("postProvisioningComplete", true);
        editor.apply();
    }

    public boolean isPostProvisioningComplete() {
        return activationPrefs.getBoolean("postProvisioningComplete", false);
    }

    /**
     * Counts crashes that follow each other within crashWindow of elapsed realtime and returns the
     * new count. Example: lastCrash 100000 and now 120000 gives a gap of 20000, which is not above
     * 30000, so a stored count of 2 becomes 3. If now were 140000, the gap of 40000 resets the
     * count and 1 is stored and returned.
     */
    public int setCrashCount() {
        SharedPreferences.Editor editor = prefs.edit();
        int crashCount = prefs.getInt("crashCount", 0);
        if (SystemClock.elapsedRealtime() - getLastCrashTime() > crashWindow) {
            crashCount = 0;
        }
        editor.putInt("crashCount", crashCount + 1);
        // The crash time uses elapsed realtime, which matches the clock used in the window
        // comparison above.
        editor.putLong("lastCrash", SystemClock.elapsedRealtime());
        // commit writes synchronously, so the new count and time are on disk before the method
        // returns.
        editor.commit();
        return crashCount + 1;
    }

    /**
     * Returns true at most once per five-minute period (5 × 60 × 1000 = 300000 ms of elapsed
     * realtime). Example: the expiry starts at 0, so the first call returns true and stores now +
     * 300000. Calls before that moment return false, and the first call after it returns true and
     * moves the expiry forward again.
     */
    public boolean shouldDisplayRemoteManagementPrefsNotice() {
        long klrPrefsNoticeExpiry = prefs.getLong("klrPrefsNoticeExpiry", 0L);
        if (SystemClock.elapsedRealtime() > klrPrefsNoticeExpiry) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("klrPrefsNoticeExpiry", SystemClock.elapsedRealtime() + (5 * 60 * 1000));
            editor.commit();
            return true;
        }

        return false;
    }

    /**
     * Zero means no crash has been recorded, which makes any current elapsed time exceed the
     * window on the first crash.
     */
    private long getLastCrashTime() {
        return prefs.getLong("lastCrash", 0L);
    }

    /**
     * Compares the activation store's settings level with 194 and writes 194 when they differ. No
     * other keys are migrated here.
     */
    public void upgradePreferences() {
        int settingsLevel = activationPrefs.getInt("settingsLevel", 0);
        if (settingsLevel != 194) {
            SharedPreferences.Editor editor = activationPrefs.edit();
            editor.putInt("settingsLevel", 194);
            editor.apply();
        }
    }

    /**
     * Expiry is in elapsed-realtime milliseconds, and 0 means no logging window is running.
     */
    private void setLoggingExpiry(long expiry) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("logging_expiry", expiry);
        editor.commit();
    }

    private long getLoggingExpiry() {
        return prefs.getLong("logging_expiry", 0L);
    }

    /**
     * Writes the same enable_logging key that the settings screen stores under
     * PreferenceType.enable_logging, so turning it off here shows up there.
     */
    private void setLoggingEnabled(boolean enabled) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PreferenceType.enable_logging.name(), enabled);
        editor.commit();
    }

    /**
     * Runs a small state machine each call and returns whether logging is active now. When the
     * setting is off, any running window is cleared. When it is on with no window, a 24-hour
     * window starts. When the window has passed, the setting is switched off unless the device is
     * remotely registered or has an automatic config URL. Even then the result is false once the
     * window has passed.
     */
    public boolean loggingEnabled() {
        // if logging disabled return false
        if (prefs.getBoolean(PreferenceType.enable_logging.name(), false) == false) {
            // clear old shared preference if we need to
            if (getLoggingExpiry() != 0) {
                // Clearing the expiry means the next time logging is switched on it gets a fresh
                // 24-hour window instead of an old, already-passed one.
                setLoggingExpiry(0);
            }
            return false;
        }

        // logging enabled but no timer exists
        if (getLoggingExpiry() == 0) {
            // 24 × 60 × 60 × 1000 = 86400000 ms. Example: enabled at elapsed 1000 gives an expiry
            // of 86401000, and a call at 90000000 then finds it expired.
            setLoggingExpiry(SystemClock.elapsedRealtime() + (24 * 60 * 60 * 1000));
        }

        // expired: switch logging off unless the device is remotely managed
        if (getLoggingExpiry() < SystemClock.elapsedRealtime()) {
            // On a managed device the setting stays on after expiry, but the return below is still
            // false, because the stored expiry is neither cleared nor extended here.
            if (!isRemotelyRegistered() && !automaticConfigEnabled()) {
                setLoggingEnabled(false);
            }
        }
        // Uses the stored expiry, not the enable flag, so the result is true only while the window
        // is in the future.
        return getLoggingExpiry() > SystemClock.elapsedRealtime();
    }

    /**
     * Replaces every occurrence of the %KIOSKSERIAL% placeholder with the value from
     * Misc.getManufacturerSerialNumber(0). Without the placeholder the stored or resource title is
     * returned unchanged.
     */
    public String getKioskTitle() {
        String KioskTitle = prefs.getString(PreferenceType.custom_app_title.name(), res.getString(R.string.app_name));
        if (KioskTitle.contains("%KIOSKSERIAL%")) {
            KioskTitle = KioskTitle.replace("%KIOSKSERIAL%", Misc.getManufacturerSerialNumber(0));
        }
        return KioskTitle;
    }

    /**
     * Also sets upgrade_requested to true, so recording the screen state always goes with marking
     * an upgrade as requested.
     */
    public void setScreenOnPriorToUpgrade(boolean upgrade) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("screen_on_upgrade", upgrade);
        editor.apply();
        setUpgradeRequested(true);
    }

    public boolean wasScreenOnPriorToUpgrade() {
        return prefs.getBoolean("screen_on_upgrade", false);
    }

    /**
     * Written separately from the screen state so callers can clear the request without touching
     * screen_on_upgrade.
     */
    public void setUpgradeRequested(boolean upgrade) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("upgrade_requested", upgrade);
        editor.apply();
    }

    public boolean upgradeRequested() {
        return prefs.getBoolean("upgrade_requested", false);
    }

    /**
     * A stored empty string counts the same as a missing key and yields the resource default
     * password.
     */
    public String getAppPassword() {
        String settingsPassword = prefs.getString(PreferenceType.settings_password.name(), res.getString(R.string.default_password));
        if (settingsPassword.length() == 0)
            settingsPassword = res.getString(R.string.default_password);
        return settingsPassword;
    }

    /**
     * A stored empty value falls back to the resource default, the same as a missing key.
     */
    public String getWiFiPassword() {
        String wiFiSettingsPassword = prefs.getString(PreferenceType.wifi_settings_password.name(), res.getString(R.string.default_wifi_settings_password));
        if (wiFiSettingsPassword.length() == 0)
            wiFiSettingsPassword = res.getString(R.string.default_wifi_settings_password);
        return wiFiSettingsPassword;
    }

    /**
     * True when the stored value is empty or equal to the resource default, and also when nothing
     * is stored, since the lookup then returns the default.
     */
    public Boolean isDefaultorEmptyWiFiPassword() {
        String wiFiSettingsPassword = prefs.getString(PreferenceType.wifi_settings_password.name(), res.getString(R.string.default_wifi_settings_password));
        if (wiFiSettingsPassword.length() == 0 || wiFiSettingsPassword.contentEquals(res.getString(R.string.default_wifi_settings_password)))
            return true;

        return false;
    }

    public Boolean volumeControlsEnabled() {
        return prefs.getBoolean(PreferenceType.volume_controls_enabled.name(), res.getBoolean(R.bool.default_volume_controls_enabled));
    }

    public Boolean bluetoothEnabled() {
        return prefs.getBoolean(PreferenceType.bluetooth_enabled.name(), res.getBoolean(R.bool.default_bluetooth_enabled));
    }

    public Boolean physicalMediaEnabled() {
        return prefs.getBoolean(PreferenceType.physical_media_enabled.name(), res.getBoolean(R.bool.default_physical_media_enabled));
    }

    /**
     * Without all features allowed this is always false, whatever is stored.
     */
    public Boolean controlBrightness() {
        return licenceHelper.isAllowedAllFeatures() ? prefs.getBoolean(PreferenceType.control_brightness.name(), res.getBoolean(R.bool.default_control_brightness)) : false;
    }

    /**
     * Parses the stored string and clamps it to 0..255. Example: "300" gives 255, "-5" gives 0,
     * and "abc" fails to parse, so the resource default parsed before the try is kept. The parse
     * of that default is outside the try, so it must be an integer string.
     */
    public Integer getScreenBrightness() {
        Integer screenBrightness = Integer.parseInt(res.getString(R.string.default_screen_brightness));

        try {
            String screenBrightnessString = prefs.getString(PreferenceType.screen_brightness.name(), res.getString(R.string.default_screen_brightness));
            screenBrightness = Integer.parseInt(screenBrightnessString);
            if (screenBrightness > 255)
                screenBrightness = 255;
            else if (screenBrightness < 0)
                screenBrightness = 0;
        } catch (Exception ex) {
            Timber.d(ex);
        }

        return screenBrightness;
    }

    public String getOrientation() {
        return prefs.getString(PreferenceType.screen_orientation.name(), res.getString(R.string.default_screen_orientation));
    }

    public Boolean customLauncherIcon() {
        return prefs.getBoolean(PreferenceType.custom_icon.name(), res.getBoolean(R.bool.default_custom_icon));
    }

    /**
     * Stored value is in seconds and multiplied by 1000. Example: "30" gives 30000. No try
     * surrounds the parse, so a non-numeric stored value throws NumberFormatException to the
     * caller.
     */
    public Integer getDisplayTimeoutMilliseconds() {
        return Integer.parseInt(prefs.getString(PreferenceType.display_timeout.name(), res.getString(R.string.default_display_timeout))) * 1000;
    }

    public Boolean keepScreenOn() {
        return prefs.getBoolean(PreferenceType.keep_screen_on.name(), res.getBoolean(R.bool.default_keep_screen_on));
    }

    /**
     * Gated: returns false when not all features are allowed.
     */
    public Boolean preventScreenPowerOff() {
        return licenceHelper.isAllowedAllFeatures() ? prefs.getBoolean(PreferenceType.prevent_screen_power_off.name(), res.getBoolean(R.bool.default_prevent_screen_power_off)) : false;
    }

    /**
     * Unlike most gated getters, this returns true when not all features are allowed, so system
     * dialogs stay hidden on restricted licences.
     */
    public Boolean hideSystemDialogs() {
        return licenceHelper.isAllowedAllFeatures() ? prefs.getBoolean(PreferenceType.hide_system_dialogs.name(), res.getBoolean(R.bool.default_hide_system_dialogs)) : true;
    }

    public Boolean showRecentsButton() {
        return licenceHelper.isAllowedAllFeatures() ? prefs.getBoolean(PreferenceType.show_recents_button.name(), res.getBoolean(R.bool.default_show_recents_button)) : false;
    }

    /**
     * Also returns true when not all features are allowed, so error dialogs stay suppressed in
     * that case.
     */
    public Boolean suppressErrorDialogs() {
        return licenceHelper.isAllowedAllFeatures() ? prefs.getBoolean(PreferenceType.suppress_error_dialogs.name(), res.getBoolean(R.bool.default_suppress_error_dialogs)) : true;
    }

    public Boolean multiTapSettings() {
        return prefs.getBoolean(PreferenceType.multitap_settings.name(), res.getBoolean(R.bool.default_multitap_settings));
    }

    /**
     * Raises any stored count below the resource default up to that default, then caps it at 10
     * when the toolbar is always hidden. Example: with a default of 5, a stored "3" gives 5, and a
     * stored "15" gives 10 only if alwaysHideToolbar is true. alwaysHideToolbar is itself
     * licence-gated, so the cap applies only when all features are allowed. Neither parse is
     * guarded.
     */
    public Integer getMultiTapSettingsCount() {
        String defaultValue = res.getString(R.string.default_multitap_count);
        int count = Integer.parseInt(prefs.getString(PreferenceType.multitap_count.name(), defaultValue));

        if (count < Integer.parseInt(defaultValue))
            count = Integer.parseInt(defaultValue);

        if (alwaysHideToolbar() && count > 10)
            return 10;

        return count;
    }

    /**
     * Gated: users may install updates only when all features are allowed and the setting is on.
     */
    public boolean isUserAllowedToInstallUpdates() {
        return licenceHelper.isAllowedAllFeatures() ? prefs.getBoolean(PreferenceType.allow_user_install_updates.name(), res.getBoolean(R.bool.default_allow_user_install_updates)) : false;
    }

    /**
     * Without all features allowed the stored theme is ignored and the resource default is
     * returned. The colour getters below follow the same rule.
     */
    public String getTheme() {
        String defaultTheme = res.getString(R.string.pref_default_theme);
        return licenceHelper.isAllowedAllFeatures() ? prefs.getString(PreferenceType.theme.name(), defaultTheme) : defaultTheme;
    }

    public String getBackgroundColour() {
        String defaultBackgroundColour = res.getString(R.string.pref_default_background_colour);
        return licenceHelper.isAllowedAllFeatures() ? prefs.getString(PreferenceType.background_colour.name(), defaultBackgroundColour) : defaultBackgroundColour;
    }

    public String getToolbarColour() {
        String defaultToolbarColour = res.getString(R.string.pref_default_toolbar_colour);
        return licenceHelper.isAllowedAllFeatures() ? prefs.getString(PreferenceType.toolbar_colour.name(), defaultToolbarColour) : defaultToolbarColour;
    }

    public String getNavigationBarColour() {
        String defaultNavigationBarColour = res.getString(R.string.pref_default_navigation_bar_colour);
        return licenceHelper.isAllowedAllFeatures() ? prefs.getString(PreferenceType.navigation_bar_colour.name(), defaultNavigationBarColour) : defaultNavigationBarColour;
    }

    public Boolean customBackground() {
        return prefs.getBoolean(PreferenceType.custom_background.name(), res.getBoolean(R.bool.default_custom_background));
    }

    /**
     * Returns a packed ARGB int from Color.parseColor. An unparsable stored string is logged and
     * replaced by the parsed resource default. The default is parsed outside the try, so it must
     * be a valid colour string.
     */
    public int getAppTextLabelColour() {
        String defaultColour = res.getString(R.string.pref_default_app_text_label_colour);
        int defaultTextColor = Color.parseColor(defaultColour);
        try {
            return Color.parseColor(prefs.getString(PreferenceType.app_text_label_colour.name(), defaultColour));
        } catch (Exception ex) {
            Timber.d(ex);
            return defaultTextColor;
        }
    }

    /**
     * Accepts sizes 16 to 256 inclusive, and anything outside that range gives the resource
     * default. Example: "8" or "300" give the default, "64" gives 64. A non-numeric stored value
     * throws from parseInt, since no try surrounds it.
     */
    public int getAppIconSize() {
        int iconSize = Integer.parseInt(Objects.requireNonNull(prefs.getString(PreferenceType.app_icon_size.name(), res.getString(R.string.pref_default_app_icon_size))));
        if (iconSize >= 16 && iconSize <= 256)
            return iconSize;
        else
            return Integer.parseInt(res.getString(R.string.pref_default_app_icon_size));
    }

    public Boolean colourNavigationBar() {
        return licenceHelper.isAllowedAllFeatures() ? prefs.getBoolean(PreferenceType.colour_navigation_bar.name(), res.getBoolean(R.bool.default_colour_navigation_bar)) : false;
    }

    /**
     * Read by loggingEnabled and getAutomaticConfigUrl, so this flag changes both the logging
     * expiry rule and which config URL is used.
     */
    public Boolean isRemotelyRegistered() {
        return klremotePrefs.getBoolean("registered", false);
    }

    public void setRegistrationKey(String Key) {
        SharedPreferences.Editor editor = klremotePrefs.edit();
        editor.putString("registration_key", Key);
        editor.apply();
    }

    /**
     * Empty string means no key. hasValidRegistrationKey relies on that.
     */
    public String getRegistrationKey() {
        return klremotePrefs.getString("registration_key", "");
    }

    public void setProvisioningRegistrationKey(String Key) {
        SharedPreferences.Editor editor = klremotePrefs.edit();
        editor.putString("provisioning_registration_key", Key);
        editor.apply();
    }

    /**
     * Kept under its own key, separate from registration_key, and disconnectRemoteManagement does
     * not clear it.
     */
    public String getProvisioningRegistrationKey() {
        return klremotePrefs.getString("provisioning_registration_key", "");
    }

    /**
     * Checks only that the key is non-empty, not its format or whether the server accepts it.
     */
    public Boolean hasValidRegistrationKey() {
        return !getRegistrationKey().isEmpty();
    }

    /**
     * The stored key is "sentGCMTokenToServer" even though the method names say FCM.
     * disconnectRemoteManagement writes the same literal, so both must change together.
     */
    public void setSentFCMTokenToServer(Boolean boolSentTokenToServer) {
        SharedPreferences.Editor editor = klremotePrefs.edit();
        editor.putBoolean("sentGCMTokenToServer", boolSentTokenToServer);
        editor.apply();
    }

    public Boolean sentFCMTokenToServer() {
        return klremotePrefs.getBoolean("sentGCMTokenToServer", false);
    }

    /**
     * Removes the legacy installed-apps cache SharedPreferences entry if present.
     * <p>
     * This has no effect if the key does not exist.
     */
    public void clearInstalledAppsCacheLegacyIfPresent() {
        // Removes the key only when it exists, so calling this on a clean store does no write.
        String key = "kr_installed_apps_key";
        if (klremotePrefs.contains(key)) {
            klremotePrefs.edit().remove(key).apply();
        }
    }

    /**
     * Returns the stored installed-apps fingerprint string.
     *
     * @return current fingerprint cache value, or an empty string if not present
     */
    public String getInstalledAppsFingerprintCache() {
        // Empty string when nothing is stored, which never matches a real fingerprint in a
        // comparison.
        return klremotePrefs.getString("kr_installed_apps_fingerprint_key", "");
    }

    /**
     * Persists the provided fingerprint string for later comparisons.
     */
    public void setInstalledAppsFingerprintCache(String fingerprint) {
        klremotePrefs.edit().putString("kr_installed_apps_fingerprint_key", fingerprint).apply();
    }

    /**
     * Stored in the remote store, and disconnectRemoteManagement leaves it as it is.
     */
    public void setSubscriptionKey(String subKey) {
        SharedPreferences.Editor editor = klremotePrefs.edit();
        editor.putString("subscription_key", subKey);
        editor.apply();
    }

    public String getSubscriptionKey() {
        return klremotePrefs.getString("subscription_key", "");
    }

    /**
     * Setting this true makes getAutomaticConfigUrl switch to the management API URL, which in
     * turn makes automaticConfigEnabled true.
     */
    public void setRemotelyRegistered(boolean value) {
        SharedPreferences.Editor editor = klremotePrefs.edit();
        editor.putBoolean("registered", value);
        editor.apply();
    }

    public void setRemoteTrialExpired(boolean value) {
        SharedPreferences.Editor editor = klremotePrefs.edit();
        editor.putBoolean("trial_expired", value);
        editor.apply();
    }

    public Boolean hasRemoteTrialExpired() {
        return klremotePrefs.getBoolean("trial_expired", false);
    }

    public void setRemoteSubscriptionExpired(boolean value) {
        SharedPreferences.Editor editor = klremotePrefs.edit();
        editor.putBoolean("subscription_expired", value);
        editor.apply();
    }

    public Boolean hasRemoteSubscriptionExpired() {
        return klremotePrefs.getBoolean("subscription_expired", false);
    }

    /**
     * Writes all three SAS strings in one edit, or none: if any argument is null the call returns
     * without changing the stored values.
     */
    public void setSasPref(String eventSasString, String screenshotSasString, String deviceEventSasString) {
        if (eventSasString == null || screenshotSasString == null || deviceEventSasString == null)
            return;

        SharedPreferences.Editor editor = klremotePrefs.edit();
        editor.putString("event_sas_pref", eventSasString);
        editor.putString("screenshot_sas_pref", screenshotSasString);
        editor.putString("device_event_sas_pref", deviceEventSasString);
        editor.apply();
    }

    /**
     * Returns the remote state to unregistered. Each setter call applies its own edit, then a
     * final edit clears the token-sent flag and the three SAS strings. The automatic config URL is
     * cleared in the default store. The device UID, subscription key, provisioning key, heartbeat
     * URL and installed-app caches are left untouched.
     */
    public void disconnectRemoteManagement() {
        setRemotelyRegistered(false);
        setRegistrationKey("");
        // Must follow setRemotelyRegistered(false), because afterwards getAutomaticConfigUrl reads
        // this stored value instead of building the management URL.
        setAutomaticConfigUrl("");
        setRemoteTrialExpired(false);
        setRemoteSubscriptionExpired(false);
        SharedPreferences.Editor editor = klremotePrefs.edit();
        editor.putBoolean("sentGCMTokenToServer", false);
        editor.putString("event_sas_pref", "");
        editor.putString("screenshot_sas_pref", "");
        editor.putString("device_event_sas_pref", "");
        editor.apply();
    }

    /**
     * Returns "undefined" until generateDeviceUID has run. That string then goes into the
     * configuration URL built by getAutomaticConfigUrl.
     */
    public String getDeviceUID() {
        return klremotePrefs.getString(DEVICE_UID_PREF, "undefined");
    }

    /**
     * Every call makes a new random UUID and overwrites the old one. commit writes it
     * synchronously, so a following getDeviceUID sees it at once.
     */
    public void generateDeviceUID() {
        String uid = UUID.randomUUID().toString();

        SharedPreferences.Editor editor = klremotePrefs.edit();
        editor.putString(DEVICE_UID_PREF, uid);
        editor.commit();
    }

    /**
     * Empty string when unset or after disconnectRemoteManagement.
     */
    public String getScreenshotSAS() {
        return klremotePrefs.getString("screenshot_sas_pref", "");
    }

    public void setHeartbeatHttpUrl(String url) {
        SharedPreferences.Editor editor = klremotePrefs.edit();
        editor.putString("kr_heartbeat_http_url", url);
        editor.apply();
    }

    /**
     * An empty or missing stored URL falls back to the resource default, so the result is never
     * the empty stored value.
     */
    public String getHeartbeatHttpUrl() {
        String url = klremotePrefs.getString("kr_heartbeat_http_url", "");

        if (url.isEmpty())
            url = res.getString(R.string.DEFAULT_KR_HEARTBEAT_HTTP_URL);

        return url;
    }

    public String getDeviceEventSAS() {
        return klremotePrefs.getString("device_event_sas_pref", "");
    }

    /**
     * Also read by getMultiTapSettingsCount to cap the tap count, so changing this gate changes
     * that cap too.
     */
    public Boolean alwaysHideToolbar() {
        return licenceHelper.isAllowedAllFeatures() ? prefs.getBoolean(PreferenceType.hide_toolbar.name(), res.getBoolean(R.bool.default_hide_toolbar)) : false;
    }

    public boolean hideMenuItems() {
        return licenceHelper.isAllowedAllFeatures() ? prefs.getBoolean(PreferenceType.hide_menu_items.name(), res.getBoolean(R.bool.default_hide_menu_items)) : false;
    }

    public Boolean showRestartAppMenuItem() {
        return licenceHelper.isAllowedAllFeatures() ? prefs.getBoolean(PreferenceType.show_restart_app_menu.name(), res.getBoolean(R.bool.default_show_restart_app_menu)) : false;
    }

    /**
     * Gated: returns false when not all features are allowed.
     */
    public Boolean disableLockScreen() {
        return licenceHelper.isAllowedAllFeatures() ? prefs.getBoolean(PreferenceType.disable_lock_screen.name(), res.getBoolean(R.bool.default_disable_lock_screen)) : false;
    }

    public Boolean showRebootDeviceMenuItem() {
        return licenceHelper.isAllowedAllFeatures() ? prefs.getBoolean(PreferenceType.show_reboot_device_menu.name(), res.getBoolean(R.bool.default_show_reboot_device_menu)) : false;
    }

    public Boolean showClearAppDataMenuItem() {
        return licenceHelper.isAllowedAllFeatures() ? prefs.getBoolean(PreferenceType.show_clear_app_data_menu.name(), res.getBoolean(R.bool.default_show_clear_app_data_menu)) : false;
    }

    /**
     * Maps a Calendar day constant to its wake-time key, and any value that is not Monday to
     * Saturday reads Sunday's key. A stored "HH:mm" string sets hour, minute and second 0 on a
     * calendar taken at the current moment, with the day of week moved inside the current week. A
     * missing or empty value gives null, and so does a malformed one.
     */
    private Calendar getWakeUpTimeDay(int day) {
        Calendar calendar = Calendar.getInstance();
        String result = null;
        // The try covers both the lookup and the parse, so any failure, such as "7" with no colon
        // (params[1] out of range) or "ab:cd", is logged and gives null rather than an exception.
        try {
            String defaultValue = null;
            switch (day) {
                case Calendar.MONDAY:
                    result = prefs.getString(PreferenceType.device_wake_time_monday.name(), defaultValue);
                    break;
                case Calendar.TUESDAY:
                    result = prefs.getString(PreferenceType.device_wake_time_tuesday.name(), defaultValue);
                    break;
                case Calendar.WEDNESDAY:
                    result = prefs.getString(PreferenceType.device_wake_time_wednesday.name(), defaultValue);
                    break;
                case Calendar.THURSDAY:
                    result = prefs.getString(PreferenceType.device_wake_time_thursday.name(), defaultValue);
                    break;
                case Calendar.FRIDAY:
                    result = prefs.getString(PreferenceType.device_wake_time_friday.name(), defaultValue);
                    break;
                case Calendar.SATURDAY:
                    result = prefs.getString(PreferenceType.device_wake_time_saturday.name(), defaultValue);
                    break;
                case Calendar.SUNDAY:
                default:
                    result = prefs.getString(PreferenceType.device_wake_time_sunday.name(), defaultValue);
                    break;
            }

            if (result == null || result.contentEquals("")) {
                return null;
            }

            // Example: "07:30" with Calendar.MONDAY gives Monday 07:30:00 of the current week,
            // which can be before now. Milliseconds keep the value they had when the instance was
            // created.
            String[] params = result.split(":");
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(params[0]));
            calendar.set(Calendar.MINUTE, Integer.parseInt(params[1]));
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.DAY_OF_WEEK, day);
        } catch (Exception ex) {
            Timber.d(ex);
            return null;
        }

        return calendar;
    }

    /**
     * AppState.WAKE and AppState.SLEEP pick their getters, and any other type value falls through
     * to the reboot times.
     */
    public Calendar getSleepWakeRebootTimeDay(int type, int day) {
        if (type == AppState.WAKE)
            return getWakeUpTimeDay(day);
        if (type == AppState.SLEEP)
            return getSleepTimeDay(day);
        else // Reboot
            return getRebootTimeDay(day);
    }

    /**
     * Same parsing and null rules as getWakeUpTimeDay, reading the sleep-time keys. Unknown day
     * values read Sunday's key.
     */
    private Calendar getSleepTimeDay(int day) {
        Calendar calendar = Calendar.getInstance();
        String result = null;
        try {
            String defaultValue = null;
            switch (day) {
                case Calendar.MONDAY:
                    result = prefs.getString(PreferenceType.device_sleep_time_monday.name(), defaultValue);
                    break;
                case Calendar.TUESDAY:
                    result = prefs.getString(PreferenceType.device_sleep_time_tuesday.name(), defaultValue);
                    break;
                case Calendar.WEDNESDAY:
                    result = prefs.getString(PreferenceType.device_sleep_time_wednesday.name(), defaultValue);
                    break;
                case Calendar.THURSDAY:
                    result = prefs.getString(PreferenceType.device_sleep_time_thursday.name(), defaultValue);
                    break;
                case Calendar.FRIDAY:
                    result = prefs.getString(PreferenceType.device_sleep_time_friday.name(), defaultValue);
                    break;
                case Calendar.SATURDAY:
                    result = prefs.getString(PreferenceType.device_sleep_time_saturday.name(), defaultValue);
                    break;
                case Calendar.SUNDAY:
                default:
                    result = prefs.getString(PreferenceType.device_sleep_time_sunday.name(), defaultValue);
                    break;
            }

            if (result == null || result.contentEquals(""))
                return null;

            String[] params = result.split(":");
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(params[0]));
            calendar.set(Calendar.MINUTE, Integer.parseInt(params[1]));
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.DAY_OF_WEEK, day);
        } catch (Exception ex) {
            Timber.d(ex);
            return null;
        }

        return calendar;
    }

    /**
     * Same parsing and null rules as getWakeUpTimeDay, reading the reboot-time keys. Unknown day
     * values read Sunday's key.
     */
    private Calendar getRebootTimeDay(int day) {
        Calendar calendar = Calendar.getInstance();
        String result = null;
        try {
            String defaultValue = null;
            switch (day) {
                case Calendar.MONDAY:
                    result = prefs.getString(PreferenceType.device_reboot_time_monday.name(), defaultValue);
                    break;
                case Calendar.TUESDAY:
                    result = prefs.getString(PreferenceType.device_reboot_time_tuesday.name(), defaultValue);
                    break;
                case Calendar.WEDNESDAY:
                    result = prefs.getString(PreferenceType.device_reboot_time_wednesday.name(), defaultValue);
                    break;
                case Calendar.THURSDAY:
                    result = prefs.getString(PreferenceType.device_reboot_time_thursday.name(), defaultValue);
                    break;
                case Calendar.FRIDAY:
                    result = prefs.getString(PreferenceType.device_reboot_time_friday.name(), defaultValue);
                    break;
                case Calendar.SATURDAY:
                    result = prefs.getString(PreferenceType.device_reboot_time_saturday.name(), defaultValue);
                    break;
                case Calendar.SUNDAY:
                default:
                    result = prefs.getString(PreferenceType.device_reboot_time_sunday.name(), defaultValue);
                    break;
            }

            if (result == null || result.contentEquals(""))
                return null;

            String[] params = result.split(":");
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(params[0]));
            calendar.set(Calendar.MINUTE, Integer.parseInt(params[1]));
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.DAY_OF_WEEK, day);
        } catch (Exception ex) {
            Timber.d(ex);
            return null;
        }

        return calendar;
    }

    /**
     * Returns today's date with the stored "HH:mm" time and seconds 0. Example: "03:15" gives
     * today at 03:15:00, which may already be past. An empty value gives null, but a parse failure
     * gives today at 00:00 instead of null. Milliseconds are not cleared.
     */
    public Calendar getAppRestartTime() {
        Calendar timeSetting = Calendar.getInstance();
        timeSetting.setTimeInMillis(System.currentTimeMillis());

        try {
            String restartTime = prefs.getString(PreferenceType.app_restart_time.name(), res.getString(R.string.default_app_restart_time));

            if (restartTime.contentEquals(""))
                return null;

            String[] times = restartTime.split(":");

            timeSetting.set(Calendar.HOUR_OF_DAY, Integer.parseInt(times[0]));
            timeSetting.set(Calendar.MINUTE, Integer.parseInt(times[1]));
            timeSetting.set(Calendar.SECOND, 0);
        } catch (Exception ex) {
            Timber.d(ex);
            // In the failure path, seconds are reset only if the exception came after that line,
            // so only hour and minute are reliably set here.
            timeSetting.set(Calendar.HOUR_OF_DAY, 0);
            timeSetting.set(Calendar.MINUTE, 0);
        }

        return timeSetting;
    }

    /**
     * Same rules as getAppRestartTime: "HH:mm" today, null when empty, and today at 00:00 when
     * parsing fails.
     */
    public Calendar getAutomaticUpdateTime() {
        Calendar timeSetting = Calendar.getInstance();
        timeSetting.setTimeInMillis(System.currentTimeMillis());

        try {
            String updateTime = prefs.getString(PreferenceType.automatic_update_time.name(), res.getString(R.string.default_automatic_update_time));
            if (updateTime.contentEquals(""))
                return null;

            String[] times = updateTime.split(":");

            timeSetting.set(Calendar.HOUR_OF_DAY, Integer.parseInt(times[0]));
            timeSetting.set(Calendar.MINUTE, Integer.parseInt(times[1]));
            timeSetting.set(Calendar.SECOND, 0);
        } catch (Exception ex) {
            Timber.d(ex);
            timeSetting.set(Calendar.HOUR_OF_DAY, 0);
            timeSetting.set(Calendar.MINUTE, 0);
        }

        return timeSetting;
    }

    /**
     * Gated: returns false when not all features are allowed.
     */
    public Boolean sleepOnPowerDisconnect() {
        return licenceHelper.isAllowedAllFeatures() ? prefs.getBoolean(PreferenceType.sleep_power_disconnect.name(), res.getBoolean(R.bool.default_sleep_power_disconnect)) : false;
    }

    public Boolean sleepOnPowerConnect() {
        return licenceHelper.isAllowedAllFeatures() ? prefs.getBoolean(PreferenceType.sleep_power_connect.name(), res.getBoolean(R.bool.default_sleep_power_connect)) : false;
    }

    public Boolean alwaysWakeDevice() {
        return licenceHelper.isAllowedAllFeatures() ? prefs.getBoolean(PreferenceType.always_wake_device.name(), res.getBoolean(R.bool.default_always_wake_device)) : false;
    }

    public Boolean controlWiFiState() {
        return licenceHelper.isAllowedAllFeatures() ? prefs.getBoolean(PreferenceType.control_wifi_state.name(), res.getBoolean(R.bool.default_control_wifi_state)) : false;
    }

    /**
     * Returns true when not all features are allowed, so Wi-Fi is reported as wanted on restricted
     * licences.
     */
    public Boolean wifiEnabled() {
        return licenceHelper.isAllowedAllFeatures() ? prefs.getBoolean(PreferenceType.wifi_enabled.name(), res.getBoolean(R.bool.default_wifi_enabled)) : true;
    }

    /**
     * Returns true when not all features are allowed, so notification access stays blocked on
     * restricted licences.
     */
    public Boolean preventNotificationAccess() {
        return licenceHelper.isAllowedAllFeatures() ? prefs.getBoolean(PreferenceType.prevent_notification_access.name(), res.getBoolean(R.bool.default_prevent_notification_access)) : true;
    }

    public Boolean hideStatusBar() {
        return licenceHelper.isAllowedAllFeatures() ? prefs.getBoolean(PreferenceType.hide_status_bar.name(), res.getBoolean(R.bool.default_hide_status_bar)) : false;
    }

    public Boolean highAccuracyLocation() {
        return licenceHelper.isAllowedAllFeatures() ? prefs.getBoolean(PreferenceType.high_accuracy_location.name(), res.getBoolean(R.bool.default_high_accuracy_location)) : false;
    }

    /**
     * Turns the source name into an integer code: SYS_SERIAL_NUMBER gives 3, RIL_SERIAL_NUMBER 1,
     * RO_SERIAL_NUMBER 2, and "DEFAULT" or any unknown name 0. Without all features allowed, only
     * the resource default name is used.
     */
    public int getSerialNumberSource() {
        String source = res.getString(R.string.default_serial_number_source);
        if (licenceHelper.isAllowedAllFeatures())
            source = prefs.getString(PreferenceType.serial_number_source.name(), res.getString(R.string.default_serial_number_source));
        switch (source) {
            case "SYS_SERIAL_NUMBER":
                return 3;
            case "RIL_SERIAL_NUMBER":
                return 1;
            case "RO_SERIAL_NUMBER":
                return 2;
            case "DEFAULT":
            default:
                return 0;
        }
    }

    /**
     * Returns null when not all features are allowed, when nothing or an empty string is stored,
     * or when the stored value contains "Not Set". Otherwise it returns the stored value
     * unchanged.
     */
    public String getDefaultApp() {
        if (licenceHelper.isAllowedAllFeatures()) {
            String defaultApp = prefs.getString(PreferenceType.default_app.name(), null);
            if (defaultApp != null && !defaultApp.equals("") && !defaultApp.contains("Not Set"))
                return defaultApp;
        }

        return null;
    }

    /**
     * Accepts stored launch times of 2 or more. Smaller values and unparsable strings keep the
     * resource default. Example: "1" gives the default and "5" gives 5. The default is parsed
     * outside the try.
     */
    public Integer getDefaultAppLaunchTime() {
        int defaultAppLaunchTime = Integer.parseInt(res.getString(R.string.default_default_app_launch_time));
        try {
            int launchTime = Integer.parseInt(prefs.getString(PreferenceType.default_app_launch_time.name(), res.getString(R.string.default_default_app_launch_time)));

            if (launchTime >= 2)  // Minimum limit for Launch Time
                defaultAppLaunchTime = launchTime;
        } catch (Exception ex) {
            Timber.d(ex);
        }

        return defaultAppLaunchTime;
    }

    /**
     * Returns null when not all features are allowed or nothing is stored, but an empty array when
     * an empty set is stored, so callers must handle null and empty as separate cases. Set order
     * is not defined, so array order is not either.
     */
    public String[] getVisibleApps() {
        if (licenceHelper.isAllowedAllFeatures()) {
            Set<String> packageNames = prefs.getStringSet(PreferenceType.visible_apps.name(), null);
            if (packageNames != null)
                return packageNames.toArray(new String[0]);
        }

        return null;
    }

    /**
     * Same null-versus-empty rules as getVisibleApps, reading the allowed-apps set.
     */
    public String[] getAllowedApps() {
        if (licenceHelper.isAllowedAllFeatures()) {
            Set<String> packageNames = prefs.getStringSet(PreferenceType.allowed_apps.name(), null);
            if (packageNames != null)
                return packageNames.toArray(new String[0]);
        }

        return null;
    }

    /**
     * Not licence-gated. It needs an SDK above O_MR1 (API 28 or later) and a provisioned device as
     * reported by DeviceOwner; otherwise it returns false whatever is stored.
     */
    public boolean clearAppDataOnLaunch(Context context) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1 && DeviceOwner.isDeviceProvisioned(context))
            return prefs.getBoolean(PreferenceType.clear_app_data_on_launch.name(), res.getBoolean(R.bool.default_clear_app_data_on_launch));
        else
            return false;
    }

    /**
     * Same null-versus-empty rules as getVisibleApps, reading the clear-data app set.
     */
    public String[] getClearDataApps() {
        if (licenceHelper.isAllowedAllFeatures()) {
            Set<String> packageNames = prefs.getStringSet(PreferenceType.clear_data_apps.name(), null);
            if (packageNames != null)
                return packageNames.toArray(new String[0]);
        }

        return null;
    }

    /**
     * Accepts any parsed value of 0 or more, so 0 is allowed. Negative or unparsable values keep
     * the resource default.
     */
    public Integer getClearAppDataIdleTimeout() {
        int timeout = Integer.parseInt(res.getString(R.string.default_clear_app_data_idle_timeout));
        try {
            int idleTimeout = Integer.parseInt(prefs.getString(PreferenceType.clear_app_data_idle_timeout.name(), res.getString(R.string.default_clear_app_data_idle_timeout)));

            if (idleTimeout >= 0)  // Minimum limit for timeout
                timeout = idleTimeout;
        } catch (Exception ex) {
            Timber.d(ex);
        }

        return timeout;
    }

    public Boolean clearAppDataScreenOn() {
        return prefs.getBoolean(PreferenceType.clear_app_data_screen_on.name(), res.getBoolean(R.bool.default_clear_app_data_screen_on));
    }

    public Boolean disableSafeMode() {
        return licenceHelper.isAllowedAllFeatures() ? prefs.getBoolean(PreferenceType.disable_safe_mode.name(), res.getBoolean(R.bool.default_disable_safe_mode)) : false;
    }

    public Boolean disableFactoryReset() {
        return licenceHelper.isAllowedAllFeatures() ? prefs.getBoolean(PreferenceType.disable_factory_reset.name(), res.getBoolean(R.bool.default_disable_factory_reset)) : false;
    }

    public Boolean disableUsbDebugging() {
        return licenceHelper.isAllowedAllFeatures() ? prefs.getBoolean(PreferenceType.disable_usb_debugging.name(), res.getBoolean(R.bool.default_disable_usb_debugging)) : false;
    }

    public Boolean autoGrantPermissions() {
        return licenceHelper.isAllowedAllFeatures() ? prefs.getBoolean(PreferenceType.auto_grant_permissions.name(), res.getBoolean(R.bool.default_auto_grant_permissions)) : false;
    }

    public Boolean openLinksInDefaultBrowser() {
        return licenceHelper.isAllowedAllFeatures() ? prefs.getBoolean(PreferenceType.open_links_default_browser.name(), res.getBoolean(R.bool.default_open_links_default_browser)) : false;
    }

    /**
     * When remotely registered, the stored URL is ignored and a GetConfiguration URL is built from
     * the management web API resource and the device UID. Otherwise the stored value is returned,
     * and it is empty when unset.
     */
    public String getAutomaticConfigUrl() {
        String url = prefs.getString(PreferenceType.automatic_config_url.name(), "");

        // Use the management API URL instead of the stored setting when remotely registered
        if (isRemotelyRegistered())
            url = res.getString(R.string.azure_management_webapi) + "/api/GetConfiguration?identifier=" + getDeviceUID();

        return url;
    }

    /**
     * Writes to the default store, not the remote one. While registered, getAutomaticConfigUrl
     * ignores this value.
     */
    public void setAutomaticConfigUrl(String url) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PreferenceType.automatic_config_url.name(), url);
        editor.apply();
    }

    /**
     * True whenever the device is remotely registered, since the built URL is never empty, or when
     * a non-empty URL is stored.
     */
    public Boolean automaticConfigEnabled() {
        return !getAutomaticConfigUrl().equals("");
    }

    /**
     * Limits the frequency in minutes. Above 1440 (24 × 60, one day) it becomes 1440. Below the
     * resource default it becomes a fixed 15 instead of the default. Otherwise the stored value is
     * used, and a parse failure keeps the default. Example: "2000" gives 1440 and "60" gives 60
     * when 60 is not below the default.
     */
    public Integer getAutomaticConfigDownloadFrequency() {
        int defaultValue = Integer.parseInt(res.getString(R.string.default_automatic_config_download_frequency));
        try {
            int frequency = Integer.parseInt(prefs.getString(PreferenceType.automatic_config_download_frequency.name(), res.getString(R.string.default_automatic_config_download_frequency)));

            if (frequency > 1440) // Maximum limit for Download Frequency
                defaultValue = 1440;
            else if (frequency < defaultValue) // Minimum limit for Download Frequency
                defaultValue = 15;
            else
                defaultValue = frequency;
        } catch (Exception ex) {
            Timber.d(ex);
        }

        return defaultValue;
    }

    /**
     * One-way flag: nothing in this class resets it to false.
     */
    public void setWipeCommandReceived() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("wipe_command_received", true);
        editor.apply();
    }

    public Boolean getWipeCommandReceived() {
        return prefs.getBoolean("wipe_command_received", false);
    }

    /**
     * Decodes the icons JSON with Gson. When nothing is stored, fromJson on a null string gives
     * null, which becomes an empty list, and any decoding error also gives an empty list. Each
     * call returns a newly decoded list, so edits persist only through setIconsList.
     */
    public List<Icon> getIconsList() {
        try {
            Gson gson = new Gson();
            // The TypeToken subclass keeps the generic List<Icon> type, so Gson builds Icon
            // objects instead of generic maps.
            List<Icon> list = gson.fromJson(getIcons(), new TypeToken<List<Icon>>() {
            }.getType());

            if (list == null)
                list = new ArrayList<>();

            return list;
        } catch (Exception ex) {
            Timber.d(ex);
            return new ArrayList<>();
        }
    }

    private String getIcons() {
        return prefs.getString(PreferenceType.icons.name(), null);
    }

    /**
     * Serialises the whole list and replaces the stored JSON, so the caller must pass every icon
     * to keep. A serialisation error is logged and leaves the old value.
     */
    public void setIconsList(List<Icon> list) {
        try {
            Gson gson = new Gson();
            setIcons(gson.toJson(list));
        } catch (Exception ex) {
            Timber.d(ex);
        }
    }

    private void setIcons(String json) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PreferenceType.icons.name(), json);
        editor.apply();
    }

    /**
     * Same decoding and fallback rules as getIconsList, using the folders key.
     */
    public List<Folder> getFoldersList() {
        try {
            Gson gson = new Gson();
            List<Folder> list = gson.fromJson(getFolders(), new TypeToken<List<Folder>>() {
            }.getType());
            if (list == null)
                list = new ArrayList<>();

            return list;
        } catch (Exception ex) {
            Timber.d(ex);
            return new ArrayList<>();
        }
    }

    private String getFolders() {
        return prefs.getString(PreferenceType.folders.name(), null);
    }

    /**
     * Flattens the package lists of all folders in folder order, skipping folders whose list is
     * null. Duplicates are kept.
     */
    public String[] getAppsInFolders() {
        List<Folder> folders = getFoldersList();
        List<String> apps = new ArrayList<>();

        for (Folder folder : folders) {
            if (folder.applications != null)
                apps.addAll(folder.applications);
        }

        return apps.toArray(new String[0]);
    }

    /**
     * Replaces the stored folders JSON with the full list given. An error is logged and leaves the
     * previous value.
     */
    public void setFoldersList(List<Folder> list) {
        try {
            Gson gson = new Gson();
            setFolders(gson.toJson(list));
        } catch (Exception ex) {
            Timber.d(ex);
        }
    }

    private void setFolders(String json) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PreferenceType.folders.name(), json);
        editor.apply();
    }

    /**
     * Gated: returns false when not all features are allowed.
     */
    public Boolean isWiFiSettingsPackageEnabled() {
        return licenceHelper.isAllowedAllFeatures() ? prefs.getBoolean(PreferenceType.wifi_settings_enabled.name(), res.getBoolean(R.bool.default_wifi_settings_enabled)) : false;
    }

    public Boolean isWiFiPanelPackageEnabled() {
        return licenceHelper.isAllowedAllFeatures() ? prefs.getBoolean(PreferenceType.wifi_panel_enabled.name(), res.getBoolean(R.bool.default_wifi_panel_enabled)) : false;
    }

    public Boolean isConnectivityPanelPackageEnabled() {
        return licenceHelper.isAllowedAllFeatures() ? prefs.getBoolean(PreferenceType.connectivity_panel_enabled.name(), res.getBoolean(R.bool.default_connectivity_panel_enabled)) : false;
    }

    public Boolean isMobileNetworkSettingsPackageEnabled() {
        return licenceHelper.isAllowedAllFeatures() ? prefs.getBoolean(PreferenceType.mobile_network_settings_enabled.name(), res.getBoolean(R.bool.default_mobile_network_settings_enabled)) : false;
    }

    public Boolean isBrowserEnabled() {
        return licenceHelper.isAllowedAllFeatures() ? prefs.getBoolean(PreferenceType.browser_enabled.name(), res.getBoolean(R.bool.default_browser_enabled)) : false;
    }

    /**
     * True as soon as any browser use is found, checked in this order: browser enabled, default
     * app equal to "kiosklauncher.browser", any configured URL item, or any folder with a URL
     * count above zero. Each check re-reads and re-parses the stores.
     */
    public Boolean useBrowserForBarcodeScannerResults() {
        if (isBrowserEnabled())
            return true;
        // getDefaultApp already returns null when not all features are allowed, so this check can
        // only pass on a fully licensed device.
        if (getDefaultApp() != null && getDefaultApp().equals("kiosklauncher.browser"))
            return true;
        if (getUrls().size() > 0)
            return true;
        if (getFoldersList().size() > 0) {
            // getFoldersList is called again here, so the loop walks a second freshly decoded
            // list, not the one whose size was just checked.
            for (Folder folder : getFoldersList()) {
                if (folder.getUrlCountInteger() > 0)
                    return true;
            }
        }

        return false;
    }

    public Boolean isDefaultBrowser() {
        return prefs.getBoolean(PreferenceType.browser_default.name(), res.getBoolean(R.bool.default_browser_default));
    }

    public String getBrowserHomePage() {
        String homePage = prefs.getString(PreferenceType.browser_home_page.name(), res.getString(R.string.default_browser_home_page));

        if (homePage.length() == 0)
            homePage = res.getString(R.string.default_browser_home_page);

        if (!homePage.toLowerCase().startsWith("http://") && !homePage.toLowerCase().startsWith("https://") && !homePage.toLowerCase().startsWith("file://") && !homePage.toUpperCase().startsWith("%LOCALCONTENT%") && !homePage.toUpperCase().startsWith("%LOCALSTORAGE%") && !homePage.toLowerCase().startsWith("about:blank"))
            return "http://" + homePage;

        return homePage;
    }

    /**
     * Not read from any store: this always returns true.
     */
    public Boolean allowBrowserJavascriptInterface() {
        return true;
    }

    public Boolean clearCache() {
        return prefs.getBoolean(PreferenceType.browser_clear_cache_on_reload.name(), res.getBoolean(R.bool.default_browser_clear_cache_on_reload));
    }

    public Boolean clearWebStorage() {
        return prefs.getBoolean(PreferenceType.browser_clear_web_storage_on_reload.name(), res.getBoolean(R.bool.default_browser_clear_web_storage_on_reload));
    }

    public Boolean clearCookies() {
        return prefs.getBoolean(PreferenceType.browser_clear_cookies_on_reload.name(), res.getBoolean(R.bool.default_browser_clear_cookies_on_reload));
    }

    public Boolean clearForms() {
        return prefs.getBoolean(PreferenceType.browser_clear_forms_on_reload.name(), res.getBoolean(R.bool.default_browser_clear_forms_on_reload));
    }

    public Boolean clearBrowserDataOnExit() {
        return prefs.getBoolean(PreferenceType.browser_clear_data_on_exit.name(), res.getBoolean(R.bool.default_browser_clear_data_on_exit));
    }

    public Boolean pageZooming() {
        return prefs.getBoolean(PreferenceType.browser_page_zooming.name(), res.getBoolean(R.bool.default_browser_page_zooming));
    }

    public Boolean overviewMode() {
        return prefs.getBoolean(PreferenceType.browser_overview_mode.name(), res.getBoolean(R.bool.default_browser_overview_mode));
    }

    public Boolean useWideViewPort() {
        return prefs.getBoolean(PreferenceType.browser_use_wide_viewport.name(), res.getBoolean(R.bool.default_browser_use_wide_viewport));
    }

    public Boolean reloadOnNetworkConnect() {
        return prefs.getBoolean(PreferenceType.browser_reload_network_connect.name(), res.getBoolean(R.bool.default_browser_reload_network_connect));
    }

    public String getUserAgent() {
        return prefs.getString(PreferenceType.browser_user_agent.name(), res.getString(R.string.default_browser_user_agent));
    }

    /**
     * Empty string when not all features are allowed or nothing is stored.
     */
    public String getCustomUserAgent() {
        return licenceHelper.isAllowedAllFeatures() ? prefs.getString(PreferenceType.browser_user_agent_custom.name(), "") : "";
    }

    public Boolean ignoreCertificateErrors() {
        return prefs.getBoolean(PreferenceType.browser_ignore_certificate_errors.name(), res.getBoolean(R.bool.default_browser_ignore_certificate_errors));
    }

    /**
     * Stored in the remote store, not with the browser settings, and empty until
     * setDefaultUserAgent runs.
     */
    public String getDefaultUserAgent() {
        return klremotePrefs.getString("default_user_agent", "");
    }

    public void setDefaultUserAgent(String userAgent) {
        SharedPreferences.Editor editor = klremotePrefs.edit();
        editor.putString("default_user_agent", userAgent);
        editor.apply();
    }

    /**
     * Empty string when not all features are allowed or nothing is stored.
     */
    public String getBarcodeRedirectUrl() {
        return licenceHelper.isAllowedAllFeatures() ? prefs.getString(PreferenceType.browser_barcode_redirect_url.name(), "") : "";
    }

    public Boolean encodeBarcodeResultInUrl() {
        return prefs.getBoolean(PreferenceType.browser_barcode_redirect_url_encode.name(), res.getBoolean(R.bool.default_browser_barcode_redirect_url_encode));
    }

    public Boolean allowListEnabled() {
        return prefs.getBoolean(PreferenceType.browser_allow_list.name(), res.getBoolean(R.bool.default_browser_allow_list));
    }

    public Boolean blockListEnabled() {
        return prefs.getBoolean(PreferenceType.browser_block_list.name(), res.getBoolean(R.bool.default_browser_block_list));
    }

    /**
     * Returns the raw stored string, or null when unset. Callers do any splitting.
     */
    public String getAllowListUrls() {
        return prefs.getString(PreferenceType.browser_allow_list_urls.name(), null);
    }

    public String getBlockListUrls() {
        return prefs.getString(PreferenceType.browser_block_list_urls.name(), null);
    }

    public List<AppDrawerItem> getUrls() {
        List<Icon> iconsList = getIconsList();
        List<AppDrawerItem> urlList = new ArrayList<>();
        String urls = prefs.getString(PreferenceType.urls.name(), null);

        if (urls != null && !urls.isEmpty()) {
            String[] urlArray = urls.split(",");

            for (String url : urlArray) {
                if (!url.trim().equals("")) {
                    String[] titleURLSplit = url.split(";");

                    String title = titleURLSplit[0].trim();
                    if (titleURLSplit.length > 1)
                        title = titleURLSplit[1].trim();
                    else {
                        try {
                            title = new java.net.URL(titleURLSplit[0].trim()).getHost().toLowerCase();
                            title = title.replace("www.", "");
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                    }
                    String finalURL = titleURLSplit[0].trim();
                    if (!titleURLSplit[0].trim().startsWith("http://") && !titleURLSplit[0].trim().startsWith("https://") && !titleURLSplit[0].trim().startsWith("file://"))
                        finalURL = "http://" + titleURLSplit[0].trim();

                    // Copied into an effectively final variable so the lambda below can capture
                    // it.
                    String finalURL1 = finalURL;
                    Icon icon = iconsList.stream().filter(storedIcon -> storedIcon.data.toLowerCase().contentEquals(finalURL1.toLowerCase())).findFirst().orElse(null);
                    urlList.add(new AppDrawerItem(AppDrawerItem.TYPE_URL, title, finalURL, icon == null ? 0 : icon.imageID));
                }
            }
        }
        return urlList;
    }

    /**
     * Needs an SDK above O_MR1 (API 28 or later); otherwise it returns false whatever is stored.
     */
    public Boolean useDeviceBackButtonInBrowser() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1)
            return prefs.getBoolean(PreferenceType.browser_use_device_back_button.name(), res.getBoolean(R.bool.default_browser_use_device_back_button));
        else
            return false;
    }

    public Boolean hideAlertDialogs() {
        return prefs.getBoolean(PreferenceType.browser_hide_alert_dialogs.name(), res.getBoolean(R.bool.default_browser_hide_alert_dialogs));
    }

    public Boolean allowUploads() {
        return prefs.getBoolean(PreferenceType.browser_allow_uploads.name(), res.getBoolean(R.bool.default_browser_allow_uploads));
    }

    public Boolean hideBrowserToolbar() {
        return prefs.getBoolean(PreferenceType.browser_hide_toolbar.name(), res.getBoolean(R.bool.default_browser_hide_toolbar));
    }

    public Boolean showAddressBar() {
        return prefs.getBoolean(PreferenceType.browser_show_address_bar.name(), res.getBoolean(R.bool.default_browser_show_address_bar));
    }

    public Boolean allowSearchFromAddressBar() {
        return prefs.getBoolean(PreferenceType.browser_allow_search_from_address_bar.name(), res.getBoolean(R.bool.default_browser_allow_search_from_address_bar));
    }

    public String getBrowserSearchProviderUrl() {
        String searchUrl = prefs.getString(PreferenceType.browser_search_provider_url.name(), res.getString(R.string.default_browser_search_provider_url));

        if (searchUrl.length() == 0)
            searchUrl = res.getString(R.string.default_browser_search_provider_url);

        if (!searchUrl.toLowerCase().startsWith("http://") && !searchUrl.toLowerCase().startsWith("https://"))
            return "http://" + searchUrl;

        return searchUrl;
    }

    /**
     * Uses the same browser_show_home_icon key as showToolbarHomeIcon, but only while the address
     * bar is shown, so at most one of the two returns true.
     */
    public Boolean showAddressBarHomeIcon() {
        if (showAddressBar())
            return prefs.getBoolean(PreferenceType.browser_show_home_icon.name(), res.getBoolean(R.bool.default_browser_show_home_icon));
        else
            return false;
    }

    /**
     * The other side of showAddressBarHomeIcon: the home icon setting applies to the toolbar only
     * when the address bar is hidden.
     */
    public Boolean showToolbarHomeIcon() {
        if (!showAddressBar())
            return prefs.getBoolean(PreferenceType.browser_show_home_icon.name(), res.getBoolean(R.bool.default_browser_show_home_icon));
        else
            return false;
    }

    public Boolean showRefreshIcon() {
        return prefs.getBoolean(PreferenceType.browser_show_refresh_icon.name(), res.getBoolean(R.bool.default_browser_show_refresh_icon));
    }

    public Boolean showBackIcon() {
        return prefs.getBoolean(PreferenceType.browser_show_back_icon.name(), res.getBoolean(R.bool.default_browser_show_back_icon));
    }

    public Boolean showForwardIcon() {
        return prefs.getBoolean(PreferenceType.browser_show_forward_icon.name(), res.getBoolean(R.bool.default_browser_show_forward_icon));
    }

    public Boolean showPrintIcon() {
        return prefs.getBoolean(PreferenceType.browser_show_print_icon.name(), res.getBoolean(R.bool.default_browser_show_print_icon));
    }

    public Boolean allowIntents() {
        return prefs.getBoolean(PreferenceType.browser_allow_intents.name(), res.getBoolean(R.bool.default_browser_allow_intents));
    }

    public Boolean allowFileDownloads() {
        return prefs.getBoolean(PreferenceType.browser_allow_file_downloads.name(), res.getBoolean(R.bool.default_browser_allow_file_downloads));
    }

    /**
     * Persists the provided installed applications cache string.
     * <p>
     * Stored using {@code apply()} for asynchronous write behavior.
     *
     * @param installedApps installed applications cache value
     */
    public void setInstalledAppsCache(String installedApps) {
        // Uses apply, so the write happens in the background and this method does not wait for the
        // disk.
        SharedPreferences.Editor editor = klremotePrefs.edit();
        editor.putString("installed_apps", installedApps);
        editor.apply();
    }

    /**
     * Returns the cached installed apps string.
     *
     * @return cached installed apps, or empty string if not set
     */
    public String getInstalledAppsCache() {
        // Empty string when nothing is cached.
        return klremotePrefs.getString("installed_apps", "");
    }

    /**
     * A flag kept in this remote store, separate from DeviceOwner.isDeviceProvisioned, which
     * clearAppDataOnLaunch asks instead.
     */
    public void setIsDeviceProvisioned(boolean isProvisioned) {
        SharedPreferences.Editor editor = klremotePrefs.edit();
        editor.putBoolean("device_provisioned", isProvisioned);
        editor.apply();
    }

    public Boolean getIsDeviceProvisioned() {
        return klremotePrefs.getBoolean("device_provisioned", false);
    }

    /**
     * Gated: returns false when not all features are allowed.
     */
    public Boolean defaultLauncherCheck() {
        return licenceHelper.isAllowedAllFeatures() ? prefs.getBoolean(PreferenceType.default_launcher_check.name(), res.getBoolean(R.bool.default_default_launcher_check)) : false;
    }
}
