/*
 * Response of both licence calls; Gson maps the JSON keys message and status onto these fields.
 */
package com.velsarel.kiosklauncher.azure.retrofit;

import com.google.gson.annotations.SerializedName;

public class LicenceResult {

    @SerializedName("message")
    public String message;

    @SerializedName("status")
    public String status;

}
