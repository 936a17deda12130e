/*
 * Request body for KLicenceClient.deactivateLicence, naming the device and the licence key.
 */
package com.velsarel.kiosklauncher.azure.retrofit;

public class DeactivateLicenceBody {

    public String androidID;
    public String licenceKey;

}
