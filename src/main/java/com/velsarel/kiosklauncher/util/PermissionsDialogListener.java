/*
 * Callback the permissions dialog calls when it closes itself.
 */
package com.velsarel.kiosklauncher.util;

public interface PermissionsDialogListener {

    public void onPermissionsDialogClose();
}
