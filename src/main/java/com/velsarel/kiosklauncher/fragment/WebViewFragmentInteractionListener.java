/*
 * Declares three callbacks covering address-bar text, intent-launch state and back-press exit.
 */
package com.velsarel.kiosklauncher.fragment;

public interface WebViewFragmentInteractionListener {
    void setAddressBarText(String text);
    void setAppLaunchedViaIntent(boolean appLaunchedViaIntent);
    void exitOnBackPress();
}
