package com.velsarel.kiosklauncher.util;

/**
 * Result of DialogUtil.showInputDialog: the entered text on OK, null on Cancel.
 */
public interface InputDialogClickListener {
    void onDialogClicked(String value);
}
