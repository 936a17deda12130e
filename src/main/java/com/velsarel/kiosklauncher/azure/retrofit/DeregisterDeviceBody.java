/*
 * Request body for KLRClient.deregisterDevice, holding only the device identifier.
 */
package com.velsarel.kiosklauncher.azure.retrofit;

public class DeregisterDeviceBody {

    String identifier;

    public DeregisterDeviceBody(String identifier) {
        this.identifier = identifier;
    }
}
