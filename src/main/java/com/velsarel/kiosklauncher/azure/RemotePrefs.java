/*
 * String constants naming a preferences file and the keys stored in it for registration,
 * subscription, SAS values, licence expiry, installed apps and heartbeat settings. The class
 * contains no logic.
 */
package com.velsarel.kiosklauncher.azure;

public class RemotePrefs {
    /**
     * Stored values are looked up by these exact strings, so changing any constant leaves entries
     * already saved under the old name unreadable.
     */
    public static final String REMOTE_SHARED_PREFS = "remote_prefs";
    public static final String REGISTRATION_KEY = "registration_key";
    public static final String PROVISIONING_REGISTRATION_KEY = "provisioning_registration_key";
    public static final String SUBSCRIPTION_KEY = "subscription_key";
    public static final String SCREENSHOT_SAS_PREF = "screenshot_sas_pref";
    public static final String DEVICE_EVENT_SAS_PREF = "device_event_sas_pref";
    public static final String EVENT_SAS_PREF = "event_sas_pref";

    // Trial / Licence Stuff
    public static final String REMOTE_SUBSCRIPTION_EXPIRED = "subscription_expired";
    public static final String REMOTE_TRIAL_EXPIRED = "trial_expired";

    /**
     * The stored key is the short string "registered", not the constant's name.
     */
    public static final String REMOTELY_REGISTERED = "registered";

    public static final String INSTALLED_APPS = "installed_apps";
    public static final String DEVICE_PROVISIONED = "device_provisioned";

    /**
     * The constants prefixed KR_ hold settings for heartbeat and installed-app reporting.
     */
    public static final String KR_HEARTBEAT_HTTP_URL = "kr_heartbeat_http_url";
    public static final String KR_INSTALLED_APPS_KEY = "kr_installed_apps_key";
    public static final String KR_INSTALLED_APPS_FINGERPRINT_KEY = "kr_installed_apps_fingerprint_key";
}
