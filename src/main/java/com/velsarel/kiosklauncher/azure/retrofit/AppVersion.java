/*
 * Response of getAppVersionWithDynamicUrl; Gson maps the JSON keys versioncode and versionname
 * onto these fields.
 */
package com.velsarel.kiosklauncher.azure.retrofit;

import com.google.gson.annotations.SerializedName;

public class AppVersion {

    @SerializedName("versioncode")
    public int versioncode;

    @SerializedName("versionname")
    public String versionname;

}
