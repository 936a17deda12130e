package com.velsarel.kiosklauncher;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;

import com.velsarel.kiosklauncher.azure.retrofit.KLRClient;
import com.velsarel.kiosklauncher.azure.retrofit.KLicenceClient;

import java.io.File;
import java.net.BindException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJobScheduler;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import standin.StandInServer;

/**
 * Shared steps of the settings tests.
 */
final class SettingsTestSupport {

    private SettingsTestSupport() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SettingsActivity startSettings() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Taps the root entry with the given key and returns the screen it opened.
     */
    @SuppressWarnings("unchecked")
    static <T extends PreferenceFragmentCompat> T open(SettingsActivity activity, String rootKey) {
        PreferenceFragmentCompat root = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.settings);
        root.findPreference(rootKey).performClick();
        idle();
        return (T) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    static void tap(PreferenceFragmentCompat screen, String key) {
        screen.findPreference(key).performClick();
        idle();
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /**
     * Lets the main looper run until the condition holds, for answers that arrive from the network.
     */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Starts the stand-in server on the port the server URLs name, serving store/ from dir. The app's API
     * clients are rebuilt to answer on the main thread, as Retrofit does on a device (on the JVM it answers
     * on its own threads).
     */
    static StandInServer startServer(File dir) throws Exception {
        KioskLauncher app = KioskLauncher.getInstance();
        KioskLauncher.klrClient = client(app.getString(R.string.azure_management_webapi)).create(KLRClient.class);
        KioskLauncher.kLicenceClient = client(app.getString(R.string.azure_webapi)).create(KLicenceClient.class);
        // another test run on this machine may hold the port for a while
        for (long end = System.currentTimeMillis() + 120000; ; Thread.sleep(200)) {
            try {
                return StandInServer.start(8765, new File(dir, "config.json"), dir);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    private static Retrofit client(String baseUrl) {
        Handler main = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(main::post)
                .build();
    }

    /**
     * Keeps the intent of every work item handed to the job scheduler (JobIntentService.enqueueWork).
     */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class RecordingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        static final List<Intent> WORK = new CopyOnWriteArrayList<>();

        @Override
        @Implementation
        public int enqueue(JobInfo job, JobWorkItem work) {
            WORK.add(work.getIntent());
            return super.enqueue(job, work);
        }
    }
}
