/*
 * One string constant naming the key for the token-sent flag.
 */
package com.velsarel.kiosklauncher.fcm;

public class Preferences {
    public static final String SENT_FCM_TOKEN_TO_SERVER = "sentGCMTokenToServer";
}
