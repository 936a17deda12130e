/*
 * Request body for KLRClient.registerDevice, pairing the device identifier with its registration
 * key; both are set only through the constructor.
 */
package com.velsarel.kiosklauncher.azure.retrofit;

public class RegisterDeviceBody {

    String identifier;
    String registrationkey;

    public RegisterDeviceBody(String identifier, String registrationkey) {
        this.identifier = identifier;
        this.registrationkey = registrationkey;
    }
}
