/*
 * Request body for KLRClient.registerFCMToken, pairing the device identifier with a push token.
 */
package com.velsarel.kiosklauncher.azure.retrofit;

public class RegisterFCMTokenBody {

    String identifier;
    String token;

    public RegisterFCMTokenBody(String identifier, String token) {
        this.identifier = identifier;
        this.token = token;
    }
}
