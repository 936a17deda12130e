/*
 * Integer codes for what happened in a DeviceEvent, held in its type field; values are not
 * contiguous and must stay stable.
 */
package com.velsarel.kiosklauncher.azure.model;

public class DeviceEventType {

    // App service action type
    public static final int REGISTERED = 1;
    public static final int NOT_CHARGING = 2;
    public static final int CHARGING = 3;
    public static final int SCREEN_ON = 4;
    public static final int SCREEN_OFF = 5;
    public static final int PROFILE_DOWNLOAD = 6;
    public static final int NETWORK_DISCONNECTED = 7;
    public static final int WIFI_CONNECTED = 8;
    public static final int ETHERNET_CONNECTED = 9;
    public static final int MOBILE_NETWORK_CONNECTED = 10;
    public static final int INCORRECT_ADMIN_PASSWORD_ENTERED = 11;
    /**
     * No constant here uses 12, so the codes skip from 11 to 13.
     */
    public static final int BOOT_COMPLETED = 13;
    public static final int SHUTDOWN_INITIATED = 14;
    public static final int UPDATED_DEVICE_INFORMATION = 15;
    /**
     * No constant uses 16 to 26; the numbering jumps from 15 to 29.
     */
    public static final int APP_STARTED = 29;
    public static final int SOFTWARE_DOWNLOADED = 30;
    public static final int SOFTWARE_DOWNLOAD_FAILED = 31;
    public static final int SOFTWARE_UPDATE_NOT_REQUIRED = 32;
    public static final int SOFTWARE_UPDATED = 33;
    public static final int REBOOT_DEVICE = 34;
    public static final int APP_RESTART = 35;
    public static final int WAKE_DEVICE_REMOTE = 36;
    public static final int DEVICE_SLEEP_REMOTE = 37;
    public static final int AUTOMATIC_UPDATE_CHECK = 38;

    /**
     * These two are listed last but their values, 27 and 28, fall just below APP_STARTED; check
     * every existing value before adding a code to avoid a duplicate.
     */
    public static final int WAKE_DEVICE = 27;
    public static final int DEVICE_SLEEP = 28;
}
