/*
 * Reports an activation outcome: an error message on failure, a deactivation key on success.
 */
package com.velsarel.kiosklauncher.helper;

public interface LicenceActivationListener {
    void onActivationFailure(String errorMessage);
    void onActivationSuccess(String deactivationKey);
}
