/*
 * Request body for KLicenceClient.activateLicence: licence type, Android device id and licence
 * key.
 */
package com.velsarel.kiosklauncher.azure.retrofit;

public class ActivateLicenceBody {

    public int type;
    public String androidID;
    public String licenceKey;

}
