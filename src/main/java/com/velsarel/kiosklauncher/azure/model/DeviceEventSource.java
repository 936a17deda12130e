/*
 * Integer codes, 1 to 8, for the part of the app that raised a DeviceEvent, held in its source
 * field.
 */
package com.velsarel.kiosklauncher.azure.model;

public class DeviceEventSource {

    // App source
    public static final int HEARTBEAT = 1;
    public static final int INFO = 2;
    public static final int PROFILE = 3;
    public static final int REGISTRATION = 4;
    public static final int DEVICE = 5;
    public static final int BACKUP_HEARTBEAT = 6;
    public static final int PUSH_RECEIVED = 7;
    public static final int ALERT = 8;

}
