package com.velsarel.kiosklauncher;

/**
 * Build switches that a Gradle build would generate. The licence check stays in force: no licence key is
 * built in and no offline activation takes place.
 */
public final class BuildConfig {
    public static final boolean LICENSED_VERSION = false;
    public static final boolean OFFLINE_ACTIVATION = false;
    public static final String LICENCE_KEY = null;
    public static final boolean FORCE_PUSHY = false;
    public static final boolean FORCE_APP_ICON = false;
    public static final boolean ENABLE_ANR_SUPERVISOR = false;
    public static final boolean PREF_HIDE_REMOTE = false;
}
