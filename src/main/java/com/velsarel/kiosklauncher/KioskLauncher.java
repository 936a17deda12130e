/*
 * Sets up the kiosk app's process-wide state when Android creates the application. It opens the
 * local object store, initialises the licence and preference helpers, installs logging, makes sure
 * a device UID exists, configures crash reporting and the security provider, builds two Retrofit
 * API clients and registers broadcast receivers. onCreate keeps a fixed order: the instance is
 * published first, preferences are set up before anything reads them, and the UID exists before it
 * is handed to crash reporting. The instance and API clients sit in static fields shared by the
 * whole process. The install and uninstall receiver reports results to the polling service and to
 * EventBus listeners.
 */
package com.velsarel.kiosklauncher;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;

import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDex;
import androidx.work.WorkManager;

import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.velsarel.kiosklauncher.azure.retrofit.KLRClient;
import com.velsarel.kiosklauncher.azure.retrofit.KLicenceClient;
import com.velsarel.kiosklauncher.bus.InternalEvent;
import com.velsarel.kiosklauncher.helper.LicenceHelper;
import com.velsarel.kiosklauncher.helper.PreferencesHelper;
import com.velsarel.kiosklauncher.model.DeviceStatusMessage;
import com.velsarel.kiosklauncher.receiver.MyPackageReceiver;
import com.velsarel.kiosklauncher.service.PollingJobIntentService;
import com.velsarel.kiosklauncher.util.AppState;
import com.velsarel.kiosklauncher.util.CrashLibrary;

import io.objectbox.BoxStore;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import timber.log.Timber;

public class KioskLauncher extends Application {

    /**
     * Process-wide status values held in static fields, starting as an empty message and false
     * flags.
     */
    public static String pushFailMessage = "";
    public static Boolean heartbeatFail = false;
    public static String heartbeatFailMessage = "";

    public static boolean forceScreenOff = false;

    /**
     * Assigned in onCreate, so getInstance returns null until Android has created the application.
     */
    private static KioskLauncher mInstance;
    /**
     * Both clients are null until createKLRApiClient and createKLicenceApiClient run during
     * onCreate.
     */
    public static KLicenceClient kLicenceClient;
    public static KLRClient klrClient;


    /**
     * Stays null when the store cannot be built, because onCreate catches the LinkageError.
     */
    private BoxStore boxStore;

    private SystemEventReceiver systemEventReceiver;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so classes in secondary dex files can be loaded by everything
        // onCreate touches.
        MultiDex.install(this);
    }

    public static synchronized KioskLauncher getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, because SystemEventReceiver reaches the application context
        // through getInstance().
        mInstance = this;

        try {
            boxStore = MyObjectBox.builder().androidContext(this).build();
        } catch (LinkageError e) {
            // No ObjectBox native library for this platform (none exists for Arm Linux): the log and
            // event store stays closed and the rest of the app runs.
            Timber.e(e);
        }

        // Initialize helpers
        LicenceHelper.init(this);
        // Must come before plantLoggingTrees and the UID check, which both read
        // PreferencesHelper.getInstance().
        PreferencesHelper.init(this);

        plantLoggingTrees();

        // The stored value "undefined" marks a device whose UID has not yet been generated, so a
        // UID is created only on the first start.
        if (PreferencesHelper.getInstance().getDeviceUID().contentEquals("undefined")){
            // No UID has been generated yet, so generate one now
            PreferencesHelper.getInstance().generateDeviceUID();
        }

        // Prune finished work in the background
        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                // pruneWork clears records of finished work; any Throwable is swallowed so a
                // failure on this background thread cannot crash the process.
                WorkManager.getInstance(KioskLauncher.this.getApplicationContext()).pruneWork();
            } catch (Throwable t) {
                // failures are ignored
            }
        });

        // On a device FirebaseInitProvider has created the app already, and this returns it.
        FirebaseApp.initializeApp(this);
        // Relies on the UID check above, so crash reports always carry a generated device UID
        // rather than "undefined".
        FirebaseCrashlytics.getInstance().setUserId(PreferencesHelper.getInstance().getDeviceUID());

        try {
            // Updates the security provider asynchronously; an install failure is only logged, and
            // the catch covers exceptions thrown before the callback is reached.
            ProviderInstaller.installIfNeededAsync(
                    this,
                    new ProviderInstaller.ProviderInstallListener() {

                        @Override
                        public void onProviderInstalled() {
                            Timber.d("New security provider installed.");
                        }

                        @Override
                        public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
                            Timber.d("New security provider install failed.");
                        }
                    });
        } catch (Exception ex) {
            Timber.d(ex);
        }

        createKLRApiClient();
        createKLicenceApiClient();

        // setup the scheduled launcher check
        AppState.setupScheduledLauncherCheck(KioskLauncher.this);

        // register a system event receiver
        systemEventReceiver = new SystemEventReceiver();

        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app; one
        // receiver instance serves both actions and onReceive tells them apart by action.
        ContextCompat.registerReceiver(KioskLauncher.this,
                systemEventReceiver,
                new IntentFilter("com.velsarel.kiosklauncher.INSTALL_COMPLETE"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(KioskLauncher.this,
                systemEventReceiver,
                new IntentFilter("com.velsarel.kiosklauncher.UNINSTALL_COMPLETE"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Android delivers PACKAGE_REMOVED to no manifest receiver of an app that targets API 26 or later
        IntentFilter packageRemoved = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: data URI, and a filter without this scheme would not
        // match them.
        packageRemoved.addDataScheme("package");
        ContextCompat.registerReceiver(KioskLauncher.this, new MyPackageReceiver(), packageRemoved, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * May return null when the ObjectBox native library failed to load in onCreate.
     */
    public BoxStore getBoxStore() {
        return boxStore;
    }

    /**
     * The base URL comes from a string resource, and Retrofit rejects a base URL that does not end
     * in a slash. Gson converts request and response bodies.
     */
    private void createKLRApiClient() {

        // HTTP client with 20 second timeouts
        OkHttpClient okClient = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();


        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getString(R.string.azure_management_webapi))
                .addConverterFactory(GsonConverterFactory.create())
                .client(okClient)
                .build();

        klrClient = retrofit.create(KLRClient.class);
    }

    /**
     * Same construction as the client above but against a different base URL, with its own
     * OkHttpClient and 20-second timeouts.
     */
    private void createKLicenceApiClient() {


        // HTTP client with 20 second timeouts
        OkHttpClient okClient = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();


        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getString(R.string.azure_webapi))
                .addConverterFactory(GsonConverterFactory.create())
                .client(okClient)
                .build();

        kLicenceClient = retrofit.create(KLicenceClient.class);
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated processes, so no cleanup is placed here.
        super.onTerminate();
    }

    /**
     * Removes every tree first so that repeated calls do not stack duplicate trees; with logging
     * disabled no tree is left, and Timber calls are dropped.
     */
    public void plantLoggingTrees() {

        // Clear any existing trees
        Timber.uprootAll();

        // Only plant logging tree if logging is currently enabled
        if (PreferencesHelper.getInstance().loggingEnabled()) {
            Timber.plant(new CrashReportingTree());
        }
    }

    // forwards log entries to CrashLibrary
    private static final class CrashReportingTree extends Timber.DebugTree {

        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            // Only priority, tag and message are forwarded; the Throwable argument is not passed
            // on.
            CrashLibrary.log(priority, tag, message);
        }

        @Override
        public boolean isLoggable(String tag, int priority) {
            // Returning true lets every priority, including verbose and debug, reach log.
            return true;
        }
    }

    /**
     * Registered at runtime in onCreate rather than in the manifest, and uses getInstance() for
     * the application context.
     */
    public static class SystemEventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("com.velsarel.kiosklauncher.INSTALL_COMPLETE")) {
                // The package name may be absent from the intent, in which case the message reads
                // "Successfully Installed null".
                String packageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
                DeviceStatusMessage deviceStatusMessage = new DeviceStatusMessage("installed", "Successfully Installed " + packageName, "applicationinstallstatus", packageName);
                // send a message back to indicate the installed status
                PollingJobIntentService.sendDeviceStatusMessage(getInstance().getApplicationContext(), deviceStatusMessage);
                // notify listeners
                EventBus.getDefault().post(new InternalEvent("TYPE_APP_INSTALLED"));

                try {
                    // The extra event is posted only when both names are present and equal, so a
                    // missing default app or missing package name skips it.
                    if (packageName != null && PreferencesHelper.getInstance().getDefaultApp() != null) {
                        if (packageName.equals(PreferencesHelper.getInstance().getDefaultApp())) {
                            EventBus.getDefault().post(new InternalEvent("TYPE_DEFAULT_APP_INSTALLED"));
                        }
                    }
                } catch (Exception e) {
                    Timber.d(e);
                }
            } else if (intent.getAction().equals("com.velsarel.kiosklauncher.UNINSTALL_COMPLETE")) {
                // The uninstall broadcast carries its package name under the app's own extra key,
                // not PackageInstaller.EXTRA_PACKAGE_NAME.
                String packageName = intent.getStringExtra("com.velsarel.kiosklauncher.extra.PACKAGE_NAME");
                DeviceStatusMessage deviceStatusMessage = new DeviceStatusMessage("uninstalled", "Successfully Uninstalled " + packageName, "applicationinstallstatus", packageName);
                // send a message back to indicate the uninstalled status
                PollingJobIntentService.sendDeviceStatusMessage(getInstance().getApplicationContext(), deviceStatusMessage);
                // notify listeners
                EventBus.getDefault().post(new InternalEvent("TYPE_APP_UNINSTALLED"));
            }
        }
    }
}
