/*
 * Resolves where the launcher keeps its files: the app-specific external directory under scoped
 * storage, otherwise the external storage root, with a kiosk folder and an icons folder built on
 * top of that base.
 */
package com.velsarel.kiosklauncher.helper;

import android.os.Build;
import android.os.Environment;

import com.velsarel.kiosklauncher.KioskLauncher;

import timber.log.Timber;

public class StorageHelper {

    public static final Integer ROOTDIR = 1;
    public static final Integer ICONS = 2;

    /**
     * Gets base storage directory
     */
    public static String getDefaultStorageDirectory() {
        try {
            if (!usingLegacyStorage()) {
                // getExternalFilesDir returns a path ending in "kiosklauncher", which
                // getKioskStorageDirectory detects so it does not add that folder twice.
                return KioskLauncher.getInstance().getApplicationContext().getExternalFilesDir("kiosklauncher").toString();
            } else {
                return Environment.getExternalStorageDirectory().toString();
            }
        } catch (Exception err) {
            Timber.d(err);
        }
        return "";
    }

    public static boolean usingLegacyStorage() {
        // Devices below API 29 always count as legacy; from API 29 on, the runtime flag decides.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            return Environment.isExternalStorageLegacy();
        }
        return true;
    }

    /**
     * Get kiosk specific storage directory
     */
    public static String getKioskStorageDirectory(Integer storageDirectoryType) {
        String dir;
        String defaultDir = getDefaultStorageDirectory();

        // A root without "kiosklauncher" gets "/kiosklauncher/" appended. ICONS then adds
        // "/icons/", while ROOTDIR or any other type keeps the base. An empty root after a failure
        // yields "/kiosklauncher/".
        if (!defaultDir.contains("kiosklauncher")) {
            dir = defaultDir + "/kiosklauncher/";
        } else {
            dir = defaultDir + "/";
        }

        if (!storageDirectoryType.equals(ROOTDIR)) {
            if (storageDirectoryType.equals(ICONS)) {
                dir += "/icons/";
            }
        }

        return dir;
    }
}
