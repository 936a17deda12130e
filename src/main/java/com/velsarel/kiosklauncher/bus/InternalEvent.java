/*
 * Event carrying a string type and an optional message, where each constant here is a type value
 * equal to its own name. MyFcmListenerService posts three remote-push types through the default
 * EventBus using the one-argument constructor, which leaves Message null, so subscribers must cope
 * with a null message.
 */
package com.velsarel.kiosklauncher.bus;

public class InternalEvent {
    /**
     * The type constants fall into groups: app install, kiosk exit, licence, upload, UI reload,
     * remote push and remote registration. The registration types come in plain and provisioning
     * variants.
     */
    public static final String TYPE_APP_INSTALLED = "TYPE_APP_INSTALLED";
    public static final String TYPE_APP_UNINSTALLED = "TYPE_APP_UNINSTALLED";
    public static final String TYPE_DEFAULT_APP_INSTALLED = "TYPE_DEFAULT_APP_INSTALLED";
    public static final String TYPE_EXIT_KIOSK_MODE = "TYPE_EXIT_KIOSK_MODE";
    public static final String TYPE_EXIT_KIOSK_MODE_SCREEN_OFF = "TYPE_EXIT_KIOSK_MODE_SCREEN_OFF";
    public static final String TYPE_LICENCE_ACTIVATION_FAIL = "TYPE_LICENCE_ACTIVATION_FAIL";
    public static final String TYPE_LICENCE_ACTIVATION_SUCCESS = "TYPE_LICENCE_ACTIVATION_SUCCESS";
    public static final String TYPE_LOG_UPLOAD_FAIL = "TYPE_LOG_UPLOAD_FAIL";
    public static final String TYPE_LOG_UPLOAD_SUCCESS = "TYPE_LOG_UPLOAD_SUCCESS";
    public static final String TYPE_JSON_UPLOAD_FAIL = "TYPE_JSON_UPLOAD_FAIL";
    public static final String TYPE_JSON_UPLOAD_SUCCESS = "TYPE_JSON_UPLOAD_SUCCESS";
    public static final String TYPE_RELOAD_UI = "TYPE_RELOAD_UI";
    public static final String TYPE_REMOTE_PUSH_OPEN_SETTINGS = "TYPE_REMOTE_PUSH_OPEN_SETTINGS";
    public static final String TYPE_REMOTE_PUSH_IDENTIFY_DEVICE = "TYPE_REMOTE_PUSH_IDENTIFY_DEVICE";
    public static final String TYPE_REMOTE_PUSH_LOCATE_WITH_SOUND = "TYPE_REMOTE_PUSH_LOCATE_WITH_SOUND";
    public static final String TYPE_REMOTE_REGISTRATION_FAIL_PROVISIONING = "TYPE_REMOTE_REGISTRATION_FAIL_PROVISIONING";
    public static final String TYPE_REMOTE_REGISTRATION_FAIL = "TYPE_REMOTE_REGISTRATION_FAIL";
    public static final String TYPE_REMOTE_REGISTRATION_START_PROVISIONING = "TYPE_REMOTE_REGISTRATION_START_PROVISIONING";
    public static final String TYPE_REMOTE_REGISTRATION_START = "TYPE_REMOTE_REGISTRATION_START";
    public static final String TYPE_REMOTE_REGISTRATION_SUCCESS_PROVISIONING = "TYPE_REMOTE_REGISTRATION_SUCCESS_PROVISIONING";
    public static final String TYPE_REMOTE_REGISTRATION_SUCCESS = "TYPE_REMOTE_REGISTRATION_SUCCESS";

    /**
     * Public and mutable; the type is a plain string, so any value can be set, not only the
     * constants above.
     */
    public String Type;
    public String Message;

    public InternalEvent(String type, String message)
    {
        this.Type = type;
        this.Message = message;
    }

    public InternalEvent(String type)
    {
        this.Type = type;
    }
}
