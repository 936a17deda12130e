/*
 * Builds the folder layout with File.mkdirs on an AsyncTask worker thread; nothing is returned or
 * posted back to the caller, and any exception is only logged.
 */
package com.velsarel.kiosklauncher.util;

import android.os.AsyncTask;

import com.velsarel.kiosklauncher.helper.StorageHelper;

import java.io.File;

import timber.log.Timber;

/**
 * Creates the kiosk storage folders (root and icons) off the main thread.
 */
public class CreateDirectoryStructureAsync extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            // mkdirs also creates missing parents, and its false result for an existing folder is
            // ignored, so running it again is harmless.
            new File(StorageHelper.getKioskStorageDirectory(StorageHelper.ROOTDIR)).mkdirs();
            new File(StorageHelper.getKioskStorageDirectory(StorageHelper.ICONS)).mkdirs();
        } catch (Exception e) {
            Timber.d(e);
        }
        return null;
    }
}
