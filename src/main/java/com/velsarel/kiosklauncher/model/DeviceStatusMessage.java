/*
 * Describes a status report, such as a download or install stage, and turns it into a Gson
 * JsonObject with five properties. The constructor stamps the creation time, so timestamp shows
 * when the report was built, not when toJsonObject is called. status is meant to take a STATUS_
 * value and purpose a PURPOSE_ value, though any string is accepted.
 */
package com.velsarel.kiosklauncher.model;

import com.google.gson.JsonObject;

import java.io.Serializable;

public class DeviceStatusMessage implements Serializable {
    public static final String STATUS_INSTALLING = "installing";
    public static final String STATUS_INSTALLED = "installed";
    public static final String STATUS_SUCCESS = "success";
    public static final String STATUS_DOWNLOADING = "downloading";
    public static final String STATUS_DOWNLOADED = "downloaded";
    public static final String STATUS_UNINSTALLING = "uninstalling";
    public static final String STATUS_UNINSTALLED = "uninstalled";
    public static final String STATUS_FAILURE = "failure";
    public static final String STATUS_INSTALL_FAILED = "install failed";
    public static final String STATUS_DOWNLOAD_FAILED = "download failed";
    public static final String PURPOSE_DEVICE_STATUS = "devicestatus";
    public static final String PURPOSE_APPLICATION_INSTALL_STATUS = "applicationinstallstatus";
    public static final String STATUS_INFO = "info";
    public String message;
    public String uniquedata;
    public long timestamp;
    public String status;
    public String purpose;

    public DeviceStatusMessage(String status, String message, String purpose, String uniquedata) {
        this.status = status;
        this.message = message;
        // Milliseconds since the Unix epoch, read from the system clock at construction.
        this.timestamp = System.currentTimeMillis();
        this.purpose = purpose;
        this.uniquedata = uniquedata;
    }

    public JsonObject toJsonObject() {
        // This local shadows the message field, which is why the next line needs this.message.
        // Null string fields come out as JSON null rather than being left out.
        JsonObject message = new JsonObject();
        message.addProperty("message", this.message);
        message.addProperty("uniquedata", this.uniquedata);
        message.addProperty("timestamp", this.timestamp);
        message.addProperty("status", this.status);
        message.addProperty("purpose", this.purpose);
        return message;
    }
}
