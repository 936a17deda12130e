/*
 * Reports a deactivation outcome: an error message on failure, nothing on success.
 */
package com.velsarel.kiosklauncher.helper;

public interface LicenceDeactivationListener {
    void onDeactivationFailure(String errorMessage);
    void onDeactivationSuccess();
}
