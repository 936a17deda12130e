/*
 * Defines numbered codes for the request, download and installation stages. A job entry point
 * queues one such code, with an optional installed version, as intent extras. onHandleWork reads
 * both extras back, each defaulting to 0, inside a try block that logs any exception.
 * UpdateHistoryResult is a Gson-mapped holder whose message field is read from the JSON key
 * "message".
 */
package com.velsarel.kiosklauncher.service;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.SafeJobIntentService;

import com.google.gson.annotations.SerializedName;

import timber.log.Timber;

public class ReportHistoryJobIntentService extends SafeJobIntentService {

    public static final int REQUEST_SENT = 1;
    public static final int REQUEST_RECEIVED = 2;
    public static final int DOWNLOAD_STARTED = 3;
    public static final int DOWNLOAD_FAILED = 4;
    public static final int DOWNLOAD_COMPLETE = 5;
    public static final int INSTALLATION_STARTED = 6;
    public static final int INSTALLATION_COMPLETE = 7;
    public static final int INSTALLATION_FAILED_NO_APK = 8;
    public static final int INSTALLATION_FAILED = 9;

    public static String EXTRA_EVENT = "EXTRA_EVENT";
    public static String EXTRA_INSTALLED_VERSION = "EXTRA_INSTALLED_VERSION";

    static final int JOB_ID = 6000;

    public static void enqueueWork(Context context, int event, Integer installedVersion) {
        Intent intent = new Intent(context, ReportHistoryJobIntentService.class);
        intent.putExtra(EXTRA_EVENT, event);
        // The version extra is left out when null, so the handler then reads 0.
        if(installedVersion != null)
            intent.putExtra(EXTRA_INSTALLED_VERSION, installedVersion);

        // This calls the inherited four-argument enqueueWork. The static three-argument method
        // above only shares its name.
        enqueueWork (context, ReportHistoryJobIntentService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        try {
            int event = intent.getIntExtra(EXTRA_EVENT, 0);
            int installedVersion = intent.getIntExtra(EXTRA_INSTALLED_VERSION, 0);
        }catch (Exception e) {
            Timber.e(e);
        }
    }

    public class UpdateHistoryResult {
        private boolean inserted;

        @SerializedName("message")
        public String message;
    }
}
