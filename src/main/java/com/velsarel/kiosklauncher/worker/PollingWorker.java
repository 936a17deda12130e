package com.velsarel.kiosklauncher.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.velsarel.kiosklauncher.azure.PollingHelperHttp;

import timber.log.Timber;

public class PollingWorker extends Worker {

    /**
     * This value is both the unique work name and the tag, so renaming it would let a new poll
     * queue beside one enqueued under the old name.
     */
    private static String TAG = "PollingWorker";

    public PollingWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void start(Context context) {
        // Unique one-time work request; an already queued or running poll is kept.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PollingWorker.class)
                .addTag(TAG)
                .build();
        WorkManager.getInstance(context)
                .beginUniqueWork(TAG, ExistingWorkPolicy.KEEP, request)
                .enqueue();
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {

        // Report device info to the server; the result tells whether polling succeeded.
        boolean success = PollingHelperHttp.reportDeviceInfo(getApplicationContext(), true, null);
        Timber.d("Polling success = %s", success);

        // Prune finished work after a successful poll to keep the work backlog small.
        if (success) {
            // A failed prune never changes the worker's result.
            try {
                WorkManager.getInstance(getApplicationContext()).pruneWork();
            } catch (Throwable t) {
                // Purposefully ignoring.
            }
        }

        // Success is returned even when polling fails, so WorkManager never retries this request;
        // another poll runs only when start is called again.
        return ListenableWorker.Result.success();
    }

}
