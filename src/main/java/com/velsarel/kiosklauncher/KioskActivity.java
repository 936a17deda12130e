/*
 * Runs the kiosk home screen: it hosts an app-drawer fragment, applies device settings read from
 * preferences, and relaunches a configured default app after a delay. onCreate sets up location,
 * registers broadcast receivers for connectivity, power, screen, download and configuration
 * intents, and adds a shared-preference listener that reacts to each changed key; onDestroy
 * unregisters them. onStart subscribes to EventBus, whose events drive toasts, kiosk-mode changes
 * and UI reloads. Two main-thread Handlers hold a pending default-app launch and an idle-timeout
 * data clear; onResume and user interaction rearm them and onPause cancels them. A password dialog
 * gates settings, exit and WiFi settings, and while it is open the pending default-app launch does
 * nothing.
 */
package com.velsarel.kiosklauncher;

import android.Manifest;
import android.app.DownloadManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.velsarel.kiosklauncher.azure.PreferenceType;
import com.velsarel.kiosklauncher.azure.RemoteCommunication;
import com.velsarel.kiosklauncher.azure.model.DeviceEventSource;
import com.velsarel.kiosklauncher.azure.model.DeviceEventType;
import com.velsarel.kiosklauncher.bus.InternalEvent;
import com.velsarel.kiosklauncher.bus.KioskBarcodeScanEvent;
import com.velsarel.kiosklauncher.fragment.AppDrawerFragment;
import com.velsarel.kiosklauncher.helper.LicenceHelper;
import com.velsarel.kiosklauncher.helper.Permissions;
import com.velsarel.kiosklauncher.helper.PreferencesHelper;
import com.velsarel.kiosklauncher.helper.StorageHelper;
import com.velsarel.kiosklauncher.receiver.GenericBarcodeScanReceiver;
import com.velsarel.kiosklauncher.service.AutomaticConfigPollingIntentService;
import com.velsarel.kiosklauncher.service.ObjectBoxJobIntentService;
import com.velsarel.kiosklauncher.service.PollingJobIntentService;
import com.velsarel.kiosklauncher.util.ActivityLifecycleCallbacks;
import com.velsarel.kiosklauncher.util.AnrSupervisor;
import com.velsarel.kiosklauncher.util.AppState;
import com.velsarel.kiosklauncher.util.CreateDirectoryStructureAsync;
import com.velsarel.kiosklauncher.util.DeviceOwner;
import com.velsarel.kiosklauncher.util.EnterPasswordDialog;
import com.velsarel.kiosklauncher.util.Misc;
import com.velsarel.kiosklauncher.util.Theme;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import me.pushy.sdk.Pushy;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

/**
 * Acts as the listener for the password dialog and the app drawer fragment, so their callbacks
 * (positive click, shown/closed, snackbar dismissal, UI reconfiguration) land in this activity and
 * drive kiosk exit, settings access and default-app scheduling.
 */
public class KioskActivity extends AppCompatActivity implements
        EnterPasswordDialog.EnterPasswordDialogListener,
        AppDrawerFragment.OnFragmentInteractionListener {

    /**
     * Action codes passed to the password dialog under the "type" key and returned as exitType in
     * onPasswordDialogPositiveClick; they are compared only by equality, so the numbers just have
     * to be distinct.
     */
    public static final int OPEN_SETTINGS = 1;
    public static final int EXIT_KIOSK = 2;
    public static final int OPEN_WIFI_SETTINGS = 4;

    /**
     * Custom actions handled by SystemEventReceiver: the registration-key action reads the
     * "registration_key" string extra and the config-URL action reads "config_url"; either shows a
     * toast when its extra is missing.
     */
    public static final String INTENT_SET_REGISTRATION_KEY = "com.velsarel.kiosklauncher.SET_REGISTRATION_KEY";
    public static final String INTENT_SET_CONFIG_URL = "com.velsarel.kiosklauncher.SET_CONFIG_URL";
    // Only an app that holds this signature permission may send the two intents above
    public static final String PERMISSION_SET_CONFIGURATION = "com.velsarel.kiosklauncher.permission.SET_CONFIGURATION";


    /**
     * Tag under which the drawer fragment is added and found again; onCreate and
     * getAppDrawerFragment must use the same tag, or a second drawer fragment would be added.
     */
    private static final String FRAGMENT_APP_DRAWER = "FRAGMENT_APP_DRAWER";

    private LicenceHelper licenceHelper;

    private PreferencesHelper preferencesHelper;

    /**
     * Built on the first identify request and kept, so later requests re-show the same dialog
     * instead of stacking new ones.
     */
    private AlertDialog identifyDialog;

    /**
     * Set through onPasswordDialogShownClosed and read by the default-app runnable, which skips
     * its launch while this is true, so the default app does not cover the dialog while a password
     * is being typed.
     */
    private boolean passwordDialogShowing = false;

    /**
     * Indefinite snackbar created in onCreate once the fragment container exists; it is handed to
     * licenceHelper to show and is dismissed on licence activation or successful remote
     * registration.
     */
    public Snackbar unlicensedSnackbar = null;

    /**
     * Static, so one supervisor is shared by every instance; onStart starts it and onStop stops
     * it, and only when the ANR-supervisor build flag is set.
     */
    static final AnrSupervisor sSupervisor = new AnrSupervisor();

    private SharedPreferences prefs;

    /**
     * Registered on the Application in onCreate and removed in onDestroy; the pair must stay
     * matched, or the Application would keep a callback object from a destroyed activity.
     */
    private final ActivityLifecycleCallbacks mCallbacks = new ActivityLifecycleCallbacks();
    /**
     * Public and static so other classes can read the latest fix; it stays null until the first
     * location result arrives and is written on the main looper.
     */
    public static Location mLastLocation;
    /**
     * Menu items stay null until onCreateOptionsMenu runs, which is why handleMenuItemVisibility
     * checks each one before use.
     */
    private MenuItem mExit;
    private MenuItem mSettings;
    private MenuItem mRestartApp;
    private MenuItem mRebootDevice;
    private MenuItem mClearAppData;
    private SystemEventReceiver systemEventReceiver;
    private NetworkChangeReceiver networkChangeReceiver;

    /**
     * Held in a field because SharedPreferences keeps only weak references to its listeners; a
     * throwaway listener could be collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // Exact key matches pick a specific action; the wake, sleep and reboot keys are
            // matched by prefix, so any key that begins with one of those names (for example a
            // per-day variant) reschedules that alarm.
            if (key.contentEquals(PreferenceType.theme.name()) || key.contentEquals(PreferenceType.colour_navigation_bar.name())) {
                switchTheme();
            }
            else if (key.startsWith("device_wake_time")) {
                AppState.setWakeUpAlarmDay(KioskActivity.this);
            }
            else if (key.startsWith("device_sleep_time")) {
                AppState.setSleepAlarmDay(KioskActivity.this);
            }
            else if (key.startsWith("device_reboot_time")) {
                AppState.setRebootAlarmDay(KioskActivity.this);
            }
            else if (key.contentEquals(PreferenceType.app_restart_time.name())) {
                AppState.setAppRestartAlarm(KioskActivity.this);
            }
            else if (key.contentEquals(PreferenceType.automatic_update_time.name())) {
                AppState.setAutomaticUpdateAlarm(KioskActivity.this);
            }
            else if (key.contentEquals(PreferenceType.high_accuracy_location.name())) {
                setLocationRequestPriority();
            }
            else if (key.contentEquals(PreferenceType.automatic_config_download_frequency.name())) {
                // Changing the download frequency reschedules polling only while automatic config
                // is enabled; otherwise the change is stored but nothing is scheduled.
                if (preferencesHelper.automaticConfigEnabled()) {
                    AppState.setupAutomaticConfigPolling(KioskActivity.this);
                }
            }
            else if (key.contentEquals(PreferenceType.enable_logging.name())) {
                KioskLauncher.getInstance().plantLoggingTrees();
            }
            else if (key.contentEquals(PreferenceType.default_app.name())) {
                launchDefaultApp();
            }
            else {
                configureAppDrawer();
            }
        }
    };

    /**
     * Bound to the thread that constructs the activity, which is the main thread, so the idle
     * runnable runs on the UI thread.
     */
    private final Handler _idleHandler = new Handler();

    /**
     * Static and assigned in the constructor, so each newly constructed activity replaces the
     * runnable that every instance posts and removes.
     */
    private static Runnable _idleRunnable;

    /**
     * Keeps a strong reference to each pending icon load target so it stays reachable until
     * onResourceReady or onLoadFailed removes it.
     */
    final Set<Target> protectedFromGarbageCollectorTargets = new HashSet<>();
    private LocationRequest locationRequest;
    private FusedLocationProviderClient mFusedLocationClient;

    /**
     * Broadcast once each time a connection is detected; the two intents are built once and reused
     * for every send.
     */
    private final static Intent GTALK_HEART_BEAT_INTENT =
            new Intent("com.google.android.intent.action.GTALK_HEARTBEAT");
    private final static Intent MCS_MCS_HEARTBEAT_INTENT =
            new Intent("com.google.android.intent.action.MCS_HEARTBEAT");
    /**
     * False until the first onReceive, which can arrive right after registration with the current
     * state; that first call skips event logging so the initial state is not recorded as a
     * connectivity change.
     */
    private boolean networkChangeCalledOnRegister = false;
    private GenericBarcodeScanReceiver genericBarcodeScanReceiver;
    /**
     * Becomes true only once startLocationUpdates finds the fine-location permission granted;
     * onResume restarts updates only when this is true, so if permission was missing on the first
     * attempt, later resumes do not request updates.
     */
    private boolean requestingLocationUpdates = false;

    /**
     * Receives fused-location results on the main looper and keeps only the newest fix in
     * mLastLocation.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // A null result leaves the previous fix in place rather than clearing it.
            if (locationResult == null) {
                return;
            }
            mLastLocation = locationResult.getLastLocation();
        }

        @Override
        public void onLocationAvailability (LocationAvailability locationAvailability) {
            super.onLocationAvailability(locationAvailability);
            locationAvailability.isLocationAvailable();
        }
    };

    /**
     * Both runnables are built here because they capture KioskActivity.this; the fields they read,
     * such as preferencesHelper, are only read when they run, after onCreate has assigned them.
     */
    public KioskActivity() {
        _idleRunnable = new Runnable(){
            public void run() {
                // While a clear-data app list exists, each run clears data and re-posts itself
                // with the timeout in minutes converted to milliseconds (for example 5 gives
                // 300000 ms), so the clear repeats until user interaction resets the timer; a null
                // list ends the cycle.
                if (PreferencesHelper.getInstance().getClearDataApps() != null) {
                    DeviceOwner.clearApplicationData(KioskActivity.this);
                    _idleHandler.postDelayed(_idleRunnable, PreferencesHelper.getInstance().getClearAppDataIdleTimeout() * 60 * 1000);
                }
            }
        };

        _launchDefaultAppRunnable = new Runnable(){
            public void run() {
                // Only launch default app if password dialog is not showing
                if (preferencesHelper.getDefaultApp() != null && passwordDialogShowing == false) {
                    Timber.d("launch default app");
                    DeviceOwner.setLockTaskPackages(KioskActivity.this, null);

                    try {
                        // The package name "kiosklauncher.browser" selects the built-in
                        // BrowserActivity instead of a package lookup; SINGLE_TOP with CLEAR_TOP
                        // brings an existing browser instance to the front instead of stacking a
                        // new one.
                        if (preferencesHelper.getDefaultApp().equals("kiosklauncher.browser")) {
                            if (LicenceHelper.getInstance().canLaunchApps(KioskActivity.this, true, "Default App Launch")) {
                                Intent browserIntent = new Intent(KioskActivity.this, BrowserActivity.class);
                                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                KioskActivity.this.startActivity(browserIntent);
                            }
                        } else {
                            // getLaunchIntentForPackage returns null for a package that is not
                            // installed or has no launcher activity; the licence check sits second
                            // in the condition, so it only runs when there is an intent to start.
                            Intent intent = KioskActivity.this.getPackageManager().getLaunchIntentForPackage(preferencesHelper.getDefaultApp());

                            if (intent != null && LicenceHelper.getInstance().canLaunchApps(KioskActivity.this, true, "Default App Launch")) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                KioskActivity.this.startActivity(intent);
                            }
                        }
                    }
                    catch (Exception ex) {
                        Timber.d(ex);
                    }
                }
            }
        };
    }

    /**
     * Only changes the stored request object; it does nothing when Play services were unavailable,
     * because locationRequest then stays null.
     */
    private void setLocationRequestPriority() {
        if (locationRequest != null) {
            if (preferencesHelper.highAccuracyLocation()) {
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            }
            else {
                locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            }
        }
    }

    /**
     * Location is set up only when Play services report SUCCESS; the request asks for a fix every
     * 10 s and accepts them as often as every 5 s, with the priority taken from the high-accuracy
     * preference. If creating the client throws, mFusedLocationClient stays null and the exception
     * that follows in startLocationUpdates is caught and logged there.
     */
    private void createLocationRequest() {
        boolean result = false;

        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            result = true;
        }

        if (result == true) {
            try {
                mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            }
            catch (Exception ex) {
                Timber.d(ex);
            }
            locationRequest = new LocationRequest();
            locationRequest.setInterval(10000);
            locationRequest.setFastestInterval(5000);

            if (preferencesHelper.highAccuracyLocation()) {
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            } else {
                locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            }

            startLocationUpdates();
        }
    }

    /**
     * Updates are requested only when ACCESS_FINE_LOCATION is already granted; nothing here asks
     * for it. Results go to the main looper, so mLastLocation is only written on the UI thread.
     */
    private void startLocationUpdates() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            requestingLocationUpdates = true;

            try {
                mFusedLocationClient.requestLocationUpdates(locationRequest,
                        locationCallback,
                        Looper.getMainLooper());
            }
            catch (Exception ex) {
                Timber.d(ex);
            }
        }
    }

    /**
     * Called from onPause; the catch also covers a client that was never created when Play
     * services were missing.
     */
    private void stopLocationUpdates() {
        try {
            mFusedLocationClient.removeLocationUpdates(locationCallback);
        }
        catch (Exception ex) {
            Timber.d(ex);
        }
    }

    /**
     * Captures the padding the layout defined before any insets arrive, so every insets pass adds
     * the current insets to that base rather than to the previous result: with a base of 16 px and
     * a 24 px status bar the top stays 40 px, instead of growing to 64 px on the next pass.
     */
    private void applyEdgeToEdge() {
        final View root = findViewById(R.id.drawer_layout);
        final View settings = findViewById(R.id.defaultHolder);
        final View container = findViewById(R.id.fragment_container);
        final int settingsLeft = settings.getPaddingLeft();
        final int settingsTop = settings.getPaddingTop();
        final int settingsRight = settings.getPaddingRight();
        final int settingsBottom = settings.getPaddingBottom();
        final int containerLeft = container.getPaddingLeft();
        final int containerTop = container.getPaddingTop();
        final int containerRight = container.getPaddingRight();
        final int containerBottom = container.getPaddingBottom();

        ViewCompat.setOnApplyWindowInsetsListener(root, (view, windowInsets) -> {
            final Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            final Insets displayCutouts = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());
            final Insets nav = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
            final Insets ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
            // The larger of status bar and display cutout wins at the top; for example a 24 px
            // status bar beside an 80 px cutout gives 80 px of padding.
            final int topInset = Math.max(systemBars.top, displayCutouts.top);
            final int navLeft = Math.max(systemBars.left, displayCutouts.left);
            final int navRight = Math.max(systemBars.right, displayCutouts.right);

            final int left = Math.max(navLeft, nav.left);
            final int right = Math.max(navRight, nav.right);

            // Only the sidebar holder gets left, right and top padding; its bottom keeps the
            // layout value.
            settings.setPadding(
                    settingsLeft + left,
                    settingsTop + topInset,
                    settingsRight + right,
                    settingsBottom);

            // The fragment container's bottom grows by the larger of navigation bar and keyboard,
            // so with a 48 px bar and a 700 px keyboard the content is lifted 700 px.
            container.setPadding(containerLeft, containerTop, containerRight, containerBottom + Math.max(nav.bottom, ime.bottom));

            // Insets are returned unconsumed so child views still receive them.
            return windowInsets;
         });
    }

    private void switchTheme() {
        Theme.setTheme(this, this, true);
    }

    /**
     * Order matters: edge-to-edge is enabled before the content view is set; preferencesHelper is
     * assigned before createLocationRequest reads the accuracy preference; the content view must
     * exist before the snackbar and applyEdgeToEdge look up their views.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowCompat.enableEdgeToEdge(getWindow());
        getApplication().registerActivityLifecycleCallbacks(mCallbacks);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        preferencesHelper = PreferencesHelper.getInstance();
        licenceHelper = LicenceHelper.getInstance();

        // Builds with the offline-activation flag activate the bundled licence key locally before
        // any UI is created.
        if (BuildConfig.OFFLINE_ACTIVATION) {
            licenceHelper.activateLicence(this, BuildConfig.LICENCE_KEY);
        }

        setContentView(R.layout.activity_kiosk_withdrawer);
        unlicensedSnackbar = Snackbar.make(findViewById(R.id.fragment_container), getString(R.string.unlicensed_snackbar), Snackbar.LENGTH_INDEFINITE);

        createLocationRequest();

        // On recreation the fragment manager restores the drawer fragment from saved state, so it
        // is only added on a fresh start; adding it again would leave two drawers in the
        // container.
        if (savedInstanceState == null) {
            Timber.d("Create fragments");
            FragmentManager fm = getSupportFragmentManager();
            Fragment appDrawer = new AppDrawerFragment();

            fm.beginTransaction()
                    .add(R.id.fragment_container, appDrawer, FRAGMENT_APP_DRAWER)
                    .commit();
        }

        // Any failure while installing the toolbar is reported to Crashlytics rather than crashing
        // onCreate; later code checks getSupportActionBar for null or catches the failure.
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            try {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
            } catch (Throwable t) {
                FirebaseCrashlytics.getInstance().recordException(t);
            }
        }

        applyEdgeToEdge();

        networkChangeReceiver = new NetworkChangeReceiver();
        // Connectivity changes go to NetworkChangeReceiver, which logs network events and re-sends
        // the push token once a network is up.
        final IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        this.registerReceiver(networkChangeReceiver, connectivityFilter);

        // Only created here; onResume registers it and onPause unregisters it, so barcode scans
        // are received only while the activity is in the foreground.
        genericBarcodeScanReceiver = new GenericBarcodeScanReceiver();

        systemEventReceiver = new SystemEventReceiver();
        // One receiver instance is registered once per filter; the single unregisterReceiver call
        // in onDestroy removes every filter registered for it.
        registerReceiver(systemEventReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
        registerReceiver(systemEventReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
        registerReceiver(systemEventReceiver, new IntentFilter(Intent.ACTION_BOOT_COMPLETED));
        registerReceiver(systemEventReceiver, new IntentFilter(Intent.ACTION_SHUTDOWN));
        registerReceiver(systemEventReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        registerReceiver(systemEventReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

        // The device-idle-mode action is registered only on Android 8.0 and later.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            registerReceiver(systemEventReceiver, new IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        }

        ContextCompat.registerReceiver(this, systemEventReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED);
        // Both configuration actions are exported but require PERMISSION_SET_CONFIGURATION from
        // the sender, so an app without that permission cannot deliver them.
        ContextCompat.registerReceiver(this, systemEventReceiver, new IntentFilter(INTENT_SET_REGISTRATION_KEY), PERMISSION_SET_CONFIGURATION, null, ContextCompat.RECEIVER_EXPORTED);
        ContextCompat.registerReceiver(this, systemEventReceiver, new IntentFilter(INTENT_SET_CONFIG_URL), PERMISSION_SET_CONFIGURATION, null, ContextCompat.RECEIVER_EXPORTED);

        // When the licence is not yet activated but the build carries a key, an online activation
        // is started; its outcome comes back as a licence activation event on the bus.
        if (licenceHelper.isActivated() == false && BuildConfig.LICENCE_KEY != null) {
            RemoteCommunication.activateLicenceSimple(BuildConfig.LICENCE_KEY, true, 1);
        }

        prefs.registerOnSharedPreferenceChangeListener(prefsListener);

        CreateDirectoryStructureAsync createDirectoryStructureAsyncTask = new CreateDirectoryStructureAsync();
        // Runs on the thread-pool executor so it does not wait behind other AsyncTasks on the
        // default serial executor.
        createDirectoryStructureAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        Misc.getOverflowMenu(this);

        // The push token is sent here only for remotely registered devices; NetworkChangeReceiver
        // sends it again later if it has not yet reached the server.
        if (preferencesHelper.isRemotelyRegistered()) {
            RemoteCommunication.sendFCMToken(null);
        }

        AppState.scheduleAlarms(this);
        DeviceOwner.firstLaunch(this);
        AppState.setupAutomaticConfigPolling(this);

        // configureUI writes screen timeout and brightness directly on versions before Android 9
        // only when this permission is held, so the dialog is shown whenever it is missing.
        if (Permissions.hasWriteSettingsPermissions(this) == false) {
            Permissions.showWriteSettingsDialog(this);
        }

        // Pushy is used for push delivery when Play services are not installed or when the build
        // forces it; a failure to start listening is only logged.
        if (Misc.playServicesInstalled(this) == false || BuildConfig.FORCE_PUSHY) {
            try {
                Pushy.listen(this);
            }
            catch (Exception ex) {
                Timber.d(ex);
            }
        }
    }

    /**
     * Receiver unregistering is wrapped in try so an unregistered receiver cannot stop the
     * remaining cleanup; the pending default-app launch is cancelled so it cannot fire after the
     * activity is gone.
     */
    public void onDestroy() {
        try {
            if (networkChangeReceiver != null) {
                unregisterReceiver(networkChangeReceiver);
            }

            if (systemEventReceiver != null) {
                unregisterReceiver(systemEventReceiver);
            }
        }
        catch (Exception ex) {
            Timber.d(ex);
        }

        EventBus.getDefault().unregister(this);

        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);

        _launchDefaultAppHandler.removeCallbacks(_launchDefaultAppRunnable);

        getApplication().unregisterActivityLifecycleCallbacks(mCallbacks);

        super.onDestroy();
    }

    /**
     * Inner class so it can read activity state such as networkChangeCalledOnRegister and
     * preferencesHelper.
     */
    public class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            boolean isNetworkAvailable = false;

            // check Internet connection
            isNetworkAvailable = isNetworkAvailable(context);

            // The event type follows the active network: connected WiFi, Ethernet or mobile each
            // log their own type, no active network logs a disconnect, and an active network that
            // is not connected logs nothing.
            if (networkChangeCalledOnRegister) {
                ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = connManager.getActiveNetworkInfo();

                if (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI) {
                    ObjectBoxJobIntentService.logEvent(context, DeviceEventType.WIFI_CONNECTED, DeviceEventSource.DEVICE);
                }
                if (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_ETHERNET) {
                    ObjectBoxJobIntentService.logEvent(context, DeviceEventType.ETHERNET_CONNECTED, DeviceEventSource.DEVICE);
                }
                else if (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    ObjectBoxJobIntentService.logEvent(context, DeviceEventType.MOBILE_NETWORK_CONNECTED, DeviceEventSource.DEVICE);
                }
                else if (info == null) {
                    ObjectBoxJobIntentService.logEvent(context, DeviceEventType.NETWORK_DISCONNECTED, DeviceEventSource.DEVICE);
                }
            }

            // When any network reports connected, both heartbeat broadcasts are sent, and the push
            // token is re-sent if it has not reached the server and the device is remotely
            // registered.
            if (isNetworkAvailable) {
                KioskActivity.this.sendBroadcast(GTALK_HEART_BEAT_INTENT);
                KioskActivity.this.sendBroadcast(MCS_MCS_HEARTBEAT_INTENT);

                if (preferencesHelper.sentFCMTokenToServer() == false && PreferencesHelper.getInstance().isRemotelyRegistered()) {
                    RemoteCommunication.sendFCMToken(null);
                }
            }

            // Set at the end so the logging block above is skipped only for the first delivery
            // after registration.
            networkChangeCalledOnRegister = true;
        }

    }

    /**
     * Dispatches on the intent action against each registered action in turn; an action that
     * matches none of them is ignored.
     */
    public class SystemEventReceiver extends BroadcastReceiver {

        public SystemEventReceiver() { }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
                ObjectBoxJobIntentService.logEvent(context, DeviceEventType.NOT_CHARGING, DeviceEventSource.DEVICE);
                Timber.d("power disconnected");

                // When the sleep-on-disconnect preference is set, a lit screen is turned off at
                // once; otherwise the turn-off is retried 3 s later on the main thread.
                if (preferencesHelper.sleepOnPowerDisconnect()) {
                    if (AppState.isScreenOn(context)) {
                        AppState.turnScreenOff(KioskActivity.this);
                    }
                    else {
                        try {
                            Handler handler = new Handler();
                            Runnable r = new Runnable() {
                                public void run() {
                                    AppState.turnScreenOff(KioskActivity.this);
                                }
                            };
                            handler.postDelayed(r, 3 * 1000);
                        }
                        catch (Exception ex) {
                            Timber.d(ex);
                        }
                    }
                }
            }
            else if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
                ObjectBoxJobIntentService.logEvent(context, DeviceEventType.CHARGING, DeviceEventSource.DEVICE);
                Timber.d("power connected");

                // Mirrors the disconnect case for the sleep-on-connect preference: immediate
                // turn-off if the screen is on, otherwise a retry after 3 s.
                if (preferencesHelper.sleepOnPowerConnect()) {
                    if (AppState.isScreenOn(context)) {
                        AppState.turnScreenOff(KioskActivity.this);
                    }
                    else {
                        try {
                            Handler handler = new Handler();
                            Runnable r = new Runnable() {
                                public void run() {
                                    AppState.turnScreenOff(KioskActivity.this);
                                }
                            };
                            handler.postDelayed(r, 3 * 1000);
                        }
                        catch (Exception ex) {
                            Timber.d(ex);
                        }
                    }
                }
            }
            else if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
                ObjectBoxJobIntentService.logEvent(context, DeviceEventType.SHUTDOWN_INITIATED, DeviceEventSource.DEVICE);
            }
            else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
                ObjectBoxJobIntentService.logEvent(context, DeviceEventType.BOOT_COMPLETED, DeviceEventSource.DEVICE);
            }
            else if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                // Only acts on devices that are not provisioned: the download id defaults to -1
                // when the extra is absent, and the file URI from DownloadManager is handed to the
                // package installer; any failure is logged.
                if (DeviceOwner.isDeviceProvisioned(KioskActivity.this) == false) {
                    try {
                        long downloadId = intent.getLongExtra(
                                DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                        DownloadManager manager = (DownloadManager) KioskActivity.this.getSystemService(Context.DOWNLOAD_SERVICE);
                        Intent promptInstall = new Intent(Intent.ACTION_INSTALL_PACKAGE).setData(manager.getUriForDownloadedFile(downloadId));
                        // Let the installer read the downloaded file
                        promptInstall.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        KioskActivity.this.startActivity(promptInstall);
                    }
                    catch (Exception ex) {
                        Timber.d(ex);
                    }
                }
            }
            else if (intent.getAction().equals(INTENT_SET_REGISTRATION_KEY)) {
                // The key is stored first and then read back from preferences for registration, so
                // registration uses the stored value; the toast reports whether storing and
                // starting registration threw.
                String registrationKey = intent.getStringExtra("registration_key");

                if (registrationKey != null) {
                    try {
                        preferencesHelper.setProvisioningRegistrationKey(registrationKey);
                        RemoteCommunication.registerDevice(preferencesHelper.getProvisioningRegistrationKey(), false);
                        Toast.makeText(context, "Registration key set", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Toast.makeText(context, "Failed to set registration key", Toast.LENGTH_SHORT).show();
                        Timber.d(e);
                    }
                } else {
                    Toast.makeText(context, "Please include registration_key", Toast.LENGTH_SHORT).show();
                }
            }
            else if (intent.getAction().equals(INTENT_SET_CONFIG_URL)) {
                // Stores the URL and starts a config poll straight away instead of waiting for the
                // next scheduled poll.
                String configUrl = intent.getStringExtra("config_url");

                if (configUrl != null) {
                    preferencesHelper.setAutomaticConfigUrl(configUrl);
                    AutomaticConfigPollingIntentService.startPoll(context, new Intent(context, AutomaticConfigPollingIntentService.class), false);
                } else {
                    Toast.makeText(context, "Please include config_url", Toast.LENGTH_SHORT).show();
                }
            }
            else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                // Before Android 9, a screen-off on a device with a secure lock posts an event
                // that onInternalEvent handles by leaving kiosk mode and locking the device.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    KeyguardManager keyguardManager = (KeyguardManager) KioskActivity.this.getSystemService(KEYGUARD_SERVICE);

                    if (keyguardManager.isDeviceSecure()) {
                        EventBus.getDefault().post(new InternalEvent("TYPE_EXIT_KIOSK_MODE_SCREEN_OFF"));
                    }
                }

                ObjectBoxJobIntentService.logEvent(context, DeviceEventType.SCREEN_OFF, DeviceEventSource.DEVICE);

                // The screen is woken back up only when keep-screen-on and prevent-power-off are
                // both set and the screen-off was not requested through forceScreenOff; a
                // background thread takes a bright wake lock with ACQUIRE_CAUSES_WAKEUP, which
                // turns the screen on at acquisition, and releases it straight away.
                if (PreferencesHelper.getInstance().keepScreenOn() && PreferencesHelper.getInstance().preventScreenPowerOff() && KioskLauncher.forceScreenOff == false) {
                    try {
                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                                try {
                                    PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                                    PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "kiosklauncher:keepscreenon");
                                    wakeLock.acquire(2000); // 2 seconds
                                    wakeLock.release();
                                } catch (Exception ex) {
                                    Timber.d(ex);
                                }
                            }
                        };

                        thread.start();
                    }
                    catch (Exception ex) {
                        //
                    }
                }
            }
            else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                // With this preference set, each time the screen turns on the configured app data
                // is cleared before the event is logged.
                if (PreferencesHelper.getInstance().clearAppDataScreenOn()) {
                    DeviceOwner.clearApplicationData(context);
                }

                ObjectBoxJobIntentService.logEvent(context, DeviceEventType.SCREEN_ON, DeviceEventSource.DEVICE);
            }
            else if (intent.getAction().equals(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)) {
                // On leaving idle mode, a remotely registered device starts a poll; entering idle
                // mode does nothing.
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

                boolean deviceIdleMode = powerManager.isDeviceIdleMode();
                if (deviceIdleMode == false && PreferencesHelper.getInstance().isRemotelyRegistered()) {
                    PollingJobIntentService.startPoll(context, new Intent(context, PollingJobIntentService.class));
                }
            }
        }
    }

    /**
     * Runs on the main thread so it can start BrowserActivity; the scan text and the callback flag
     * travel as extras, and the flags reuse an existing browser instance.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKioskBarcodeScanEvent(KioskBarcodeScanEvent event) {
        Intent browserIntent = new Intent(this, BrowserActivity.class);
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        browserIntent.putExtra("EXTRA_BARCODE_RESULT", event.Result);
        browserIntent.putExtra("EXTRA_BARCODE_RESULT_CALLBACK", event.IsCallback);
        startActivity(browserIntent);
    }

    /**
     * Dispatches on the event's type string; a type that matches none of the cases is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInternalEvent(InternalEvent event) {
        if (event.Type.equals("TYPE_EXIT_KIOSK_MODE") && DeviceOwner.isLockTaskModeSupported(this)) {
            DeviceOwner.startKioskMode(this, false);
        }
        else if (event.Type.equals("TYPE_EXIT_KIOSK_MODE_SCREEN_OFF") && DeviceOwner.isLockTaskModeSupported(this)) {
            DeviceOwner.startKioskMode(this, false);
            DeviceOwner.lockNow(this); // Lock the device if the kiosk mode was disabled due to the display turning off and the user having a secure lock on the lock screen
        }
        else if (event.Type.equals("TYPE_RELOAD_UI")) {
            // Reload only reapplies settings and theme; it does not touch the drawer fragment or
            // the pending default-app launch.
            configureUI(false, false);
        }
        else if (event.Type.equals("TYPE_LICENCE_ACTIVATION_SUCCESS")) {
            Toast.makeText(KioskActivity.this, R.string.licence_activated, Toast.LENGTH_SHORT).show();
            dismissUnlicensedSnackBar();
            configureUI(false, false);
        }
        else if (event.Type.equals("TYPE_LICENCE_ACTIVATION_FAIL")) {
            if (event.Message != null) {
                Toast.makeText(KioskActivity.this, event.Message, Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(KioskActivity.this, R.string.licence_activation_failed, Toast.LENGTH_LONG).show();
            }
        }
        else if (event.Type.equals("TYPE_REMOTE_REGISTRATION_START")) {
            Toast.makeText(KioskActivity.this, R.string.registering_device, Toast.LENGTH_SHORT).show();
        }
        else if (event.Type.equals("TYPE_REMOTE_REGISTRATION_SUCCESS")) {
            if (unlicensedSnackbar != null && unlicensedSnackbar.isShown()) {
                unlicensedSnackbar.dismiss();
            }

            Toast.makeText(KioskActivity.this, R.string.device_registered_successfully, Toast.LENGTH_SHORT).show();
            AppState.setupAutomaticConfigPolling(KioskActivity.this);
        }
        else if (event.Type.equals("TYPE_REMOTE_REGISTRATION_FAIL")) {
            Toast.makeText(KioskActivity.this, R.string.failed_to_register_device, Toast.LENGTH_LONG).show();
        }
        else if (event.Type.equals("TYPE_REMOTE_PUSH_IDENTIFY_DEVICE")) {
            identifyDevice();
        }
        else if (event.Type.equals("TYPE_REMOTE_PUSH_OPEN_SETTINGS")) {
            openSettingsRequested();
        }
        else if (event.Type.equals("TYPE_DEFAULT_APP_INSTALLED")) {
            // A freshly installed default app is scheduled with the normal launch delay rather
            // than the long-press delay.
            delayDefaultAppLaunch(false);
        }
        else if (event.Type.equals("TYPE_REMOTE_PUSH_LOCATE_WITH_SOUND")) {
            // Plays the default ringtone in a loop at the maximum music-stream volume for 20 s,
            // then stops and releases the player and restores the volume captured before it was
            // raised. FLAG_REMOVE_SOUND_AND_VIBRATE keeps the volume changes from making their own
            // feedback sound.
            final Handler handler = new Handler();
            handler.post(new Runnable() {
                public void run() {
                    final MediaPlayer mediaPlayer = MediaPlayer.create(KioskActivity.this, Settings.System.DEFAULT_RINGTONE_URI);

                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                            .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build();
                    mediaPlayer.setAudioAttributes(audioAttributes);

                    final AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    int originalVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                    int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    mediaPlayer.setLooping(true);
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }
                    });

                    mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                        @Override
                        public void onSeekComplete(MediaPlayer player){
                            mediaPlayer.stop();
                        }
                    });

                    mediaPlayer.start();

                    handler.postDelayed(new Runnable() {
                        public void run() {
                            mediaPlayer.stop();
                            mediaPlayer.release();
                            audio.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                        }
                    }, 20000);
                }
            });

        }
    }

    /**
     * Called by the drawer fragment and after licence activation; the checks make it a no-op when
     * the snackbar is missing or already hidden.
     */
    @Override
    public void dismissUnlicensedSnackBar() {
        if (unlicensedSnackbar != null && unlicensedSnackbar.isShown()) {
            unlicensedSnackbar.dismiss();
        }
    }

    /**
     * Subscribes to EventBus on each start but unsubscribes only in onDestroy, so later starts hit
     * the already-registered exception, which the catch logs.
     */
    protected void onStart() {
        super.onStart();

        try {
            EventBus.getDefault().register(this);
        }
        catch (Exception ex) {
            Timber.d(ex);
        }

        if (BuildConfig.ENABLE_ANR_SUPERVISOR) {
            sSupervisor.start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (BuildConfig.ENABLE_ANR_SUPERVISOR) {
            sSupervisor.stop();
        }
    }

    /**
     * A configuration change reapplies window flags, theme, orientation and device settings
     * without recreating the drawer.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        configureUI(true, false);
    }

    /**
     * Undoes what onResume set up: location updates stop, the pending default-app launch and idle
     * clear are cancelled, and the barcode receiver registered in onResume is unregistered, so
     * none of them fire while another app is in front.
     */
    public void onPause() {
        super.onPause();

        stopLocationUpdates();

        Timber.d("onPause clear _launchDefaultAppHandler timer");
        _launchDefaultAppHandler.removeCallbacks(_launchDefaultAppRunnable);
        _idleHandler.removeCallbacks(_idleRunnable);

        unregisterReceiver(genericBarcodeScanReceiver);
    }

    /**
     * Every touch or key press restarts the idle countdown, so data is cleared only after the full
     * timeout passes without interaction.
     */
    public void onUserInteraction(){
        super.onUserInteraction();

        delayedIdle();
    }

    /**
     * Registers the barcode receiver, re-enters kiosk mode, and schedules the default app again;
     * onPause cancels each of these steps.
     */
    public void onResume() {
        super.onResume();

        GenericBarcodeScanReceiver.register(this, genericBarcodeScanReceiver);

        if (DeviceOwner.isLockTaskModeSupported(this)) {
            final KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

            try {
                // this is used to detect when the user is still confirming his credentials
                if (!keyguardManager.isKeyguardLocked()) {
                    DeviceOwner.startKioskMode(this, true);
                }
                else {
                    // A single retry 2 s later; if the keyguard is still locked then, kiosk mode
                    // is not started until the next resume.
                    Handler handler = new Handler();
                    Runnable r = new Runnable() {
                        public void run() {
                            try {
                                if (!keyguardManager.isKeyguardLocked()) {
                                    DeviceOwner.startKioskMode(KioskActivity.this, true);
                                }
                            }
                            catch (Exception ex) {
                                Timber.d(ex);
                            }
                        }
                    };
                    handler.postDelayed(r, 2 * 1000);
                }
            } catch (IllegalArgumentException e) {
                // delay starting kiosk mode a little bit and try again
                Handler handler = new Handler();
                Runnable r = new Runnable() {
                    public void run() {
                        try {
                            if (!keyguardManager.isKeyguardLocked()) {
                                DeviceOwner.startKioskMode(KioskActivity.this, true);
                            }
                        } catch (Exception ex) {
                            Timber.d(ex);
                        }
                    }
                };
                handler.postDelayed(r, 2 * 1000);
            }
        }

        // Restarts the updates that onPause stopped, but only if an earlier request was made with
        // permission granted.
        if (requestingLocationUpdates) {
            startLocationUpdates();
        }

        handleAppDrawerFragmentVisibility(false);

        KioskLauncher.forceScreenOff = false; // Set to false as incase it was previously set to true after the screen off request. The user now intends to use the device.

        // Settings are reapplied before WiFi state, the idle timer and the default-app delay are
        // set, so the launch is scheduled last.
        configureUI(true, false);
        setupWifi();
        delayedIdle();
        launchDefaultApp();
    }

    /**
     * Keeps the inflated items in fields so handleMenuItemVisibility can change them later from
     * configureUI without rebuilding the menu.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_kiosk, menu);

        mExit = menu.findItem(R.id.action_exit);
        mSettings = menu.findItem(R.id.action_settings);
        mRestartApp = menu.findItem(R.id.action_restart_app);
        mRebootDevice = menu.findItem(R.id.action_reboot_device);
        mClearAppData = menu.findItem(R.id.action_clear_app_data);

        handleMenuItemVisibility();

        return true;
    }

    /**
     * Settings and exit go through the password dialog; restart, reboot and clear-data run at
     * once, and their only gate is the visibility handleMenuItemVisibility gives them.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            configureUI(true, false);
            return true;
        }

        if (id == R.id.action_settings) {
            passwordDialogRequested(OPEN_SETTINGS);
            return true;
        }

        if (id == R.id.action_restart_app) {
            AppState.restartApplication(KioskActivity.this);
            return true;
        }

        if (id == R.id.action_reboot_device) {
            DeviceOwner.rebootDevice(this);
            return true;
        }

        if (id == R.id.action_clear_app_data) {
            DeviceOwner.clearApplicationData(this);
            return true;
        }

        // configureUI runs right after the dialog is shown, so toolbar and system-bar settings are
        // reapplied while the password is entered.
        if (id == R.id.action_exit) {
            passwordDialogRequested(EXIT_KIOSK);
            configureUI(true, false);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Cancels any pending clear and re-arms it only for a positive timeout; for example 3 minutes
     * gives 180000 ms, while 0 leaves no clear scheduled.
     */
    private void delayedIdle() {
        _idleHandler.removeCallbacks(_idleRunnable);
        if (PreferencesHelper.getInstance().getClearAppDataIdleTimeout() > 0) {
            _idleHandler.postDelayed(_idleRunnable, PreferencesHelper.getInstance().getClearAppDataIdleTimeout() * 60 * 1000);
        }
    }

    /**
     * Returns the fragment stored under FRAGMENT_APP_DRAWER; when none exists it adds a new one
     * under that tag and looks it up again.
     */
    private AppDrawerFragment getAppDrawerFragment() {
        AppDrawerFragment appDrawerFragment;

        appDrawerFragment = (AppDrawerFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_APP_DRAWER);

        if (appDrawerFragment != null) {
            return appDrawerFragment;
        }
        else {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new AppDrawerFragment(), FRAGMENT_APP_DRAWER)
                    .commit();

            return (AppDrawerFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_APP_DRAWER);
        }
    }

    /**
     * Any exception from the fragment is logged so a preference change cannot crash the listener
     * that triggered this.
     */
    public void configureAppDrawer() {
        try {
            getAppDrawerFragment().refreshApps();
            getAppDrawerFragment().setColours();
        } catch (Exception e) {
            Timber.d(e);
        }
    }

    /**
     * The bundle carries the action code, a hint flag that is true while the app password still
     * equals the default password string resource, and the hide-system-dialogs preference.
     */
    public void passwordDialogRequested(int action) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            EnterPasswordDialog dialog = new EnterPasswordDialog();
            Bundle bundle = new Bundle();

            bundle.putInt("type", action);
            bundle.putBoolean("showPasswordHint", PreferencesHelper.getInstance().getAppPassword().contentEquals(getString(R.string.default_password)));
            bundle.putBoolean("hide_system_dialogs", PreferencesHelper.getInstance().hideSystemDialogs());

            dialog.setArguments(bundle);

            dialog.show(fragmentManager, "fragment_enter_password");
        } catch (Exception ex) {
            Timber.d(ex);
        }
    }

    /**
     * Kiosk mode is left before SettingsActivity starts with exit=true; CLEAR_TOP clears
     * activities above an existing SettingsActivity in the task.
     */
    public void exitRequested() {
        if (DeviceOwner.isLockTaskModeSupported(this)) {
            DeviceOwner.startKioskMode(this, false);
        }

        Intent myIntent = new Intent(this, SettingsActivity.class);
        myIntent.putExtra("exit", true);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(myIntent);
    }

    /**
     * Kiosk mode is left first so the settings screen can be opened; it is kept out of recents.
     */
    public void openSettingsRequested() {
        if (DeviceOwner.isLockTaskModeSupported(this)) {
            DeviceOwner.startKioskMode(this, false);
        }

        Intent myIntent = new Intent(this, SettingsActivity.class);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(myIntent);
    }

    /**
     * Passes forceRecreate and showNavigationDrawer on to configureUI.
     */
    public void configureUIRequested(Boolean forceRecreate, int deviceDPI, Boolean showNavigationDrawer) {
        configureUI(forceRecreate, showNavigationDrawer);
    }

    /**
     * Back is swallowed, so the launcher cannot be dismissed with the back key.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Records whether the dialog is open for the default-app runnable, and schedules a new
     * default-app launch when the dialog asks for it.
     */
    @Override
    public void onPasswordDialogShownClosed(boolean dialogShowing, boolean launchDefaultApp) {
        passwordDialogShowing = dialogShowing;

        if (launchDefaultApp == true) {
            // Relaunch the default app when requested
           launchDefaultApp();
        }
    }

    /**
     * The admin password is checked before the WiFi password, so if both are equal the admin
     * action wins. A WiFi password opens WiFi settings only for the settings action and only when
     * it has been changed from the default or empty value; a wrong password is logged as an event
     * and the default app is scheduled again.
     */
    @Override
    public void onPasswordDialogPositiveClick(String passwordEntered, int exitType) {
        // password was correct
        if (passwordEntered.contentEquals(PreferencesHelper.getInstance().getAppPassword())) {
            if (exitType == OPEN_SETTINGS) {
                openSettingsRequested();
            }
            else if (exitType == EXIT_KIOSK) {
                exitRequested();
            }
            else if (exitType == OPEN_WIFI_SETTINGS) {
                AppState.openWiFiSettings(this);
            }
        } else if (passwordEntered.contentEquals(PreferencesHelper.getInstance().getWiFiPassword()) && PreferencesHelper.getInstance().isDefaultorEmptyWiFiPassword() == false) {
            licenceHelper.showLicensedFeatureNoticeIncludingRemoteManagement(this, "Access WiFi Settings");

            if (exitType == OPEN_SETTINGS) {
                licenceHelper.isUnlicensed(true, null, unlicensedSnackbar); // Will only show the snackbar is enabled in Settings and unlicensed, not preventing accessing WiFi settings
                AppState.openWiFiSettings(this);
            }
        } else if (passwordEntered.contentEquals(PreferencesHelper.getInstance().getWiFiPassword()) && PreferencesHelper.getInstance().isDefaultorEmptyWiFiPassword()) {
            Toast.makeText(KioskActivity.this, "Default WiFi Settings password must be changed first", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(KioskActivity.this, getString(R.string.password_incorrect), Toast.LENGTH_SHORT).show();
            ObjectBoxJobIntentService.logEvent(this, DeviceEventType.INCORRECT_ADMIN_PASSWORD_ENTERED, DeviceEventSource.DEVICE);
            launchDefaultApp();
        }
    }

    @Override
    public void onPasswordDialogLongPressClear() {
    }

    @Override
    public void onPasswordDialogLongPressKeyboard() {

    }

    /**
     * Reapplies every preference-driven setting: window flags, screen timeout and brightness,
     * toolbar, theme, menu visibility, keep-screen-on, orientation, title and icon, then the
     * device-owner policies. On Android 9 and later the system settings go through DeviceOwner;
     * earlier versions write them directly only when WRITE_SETTINGS is held.
     */
    private void configureUI(Boolean forceRecreate, Boolean reloadDrawer) {
        // If enabled, hide the status bar at the top of the window.
        if (preferencesHelper.hideStatusBar()) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            DeviceOwner.setSystemSetting(this, Settings.System.SCREEN_OFF_TIMEOUT, String.valueOf(preferencesHelper.getDisplayTimeoutMilliseconds()));

            if (PreferencesHelper.getInstance().controlBrightness()) {
                // Set the device brightness mode based on the brightness value
                if (preferencesHelper.getScreenBrightness() == 0) {
                    DeviceOwner.setSystemSetting(this, Settings.System.SCREEN_BRIGHTNESS_MODE, String.valueOf(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC));
                }
                else {
                    DeviceOwner.setSystemSetting(this, Settings.System.SCREEN_BRIGHTNESS_MODE, String.valueOf(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL));
                }

                if (preferencesHelper.getScreenBrightness() > 0) {
                    DeviceOwner.setSystemSetting(this, Settings.System.SCREEN_BRIGHTNESS, String.valueOf(preferencesHelper.getScreenBrightness()));
                }
            }
        }
        else {
            boolean hasWriteSettingsPermissions = Permissions.hasWriteSettingsPermissions(this);

            if (hasWriteSettingsPermissions) {
                Settings.System.putInt(this.getContentResolver(),
                        Settings.System.SCREEN_OFF_TIMEOUT, preferencesHelper.getDisplayTimeoutMilliseconds());

                if (PreferencesHelper.getInstance().controlBrightness()) {
                    // Set the device brightness mode based on the brightness value
                    if (preferencesHelper.getScreenBrightness() == 0) {
                        Settings.System.putInt(getContentResolver(),
                                Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                    }
                    else {
                        Settings.System.putInt(getContentResolver(),
                                Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    }

                    if (preferencesHelper.getScreenBrightness() > 0) {
                        Settings.System.putInt(getContentResolver(),
                                Settings.System.SCREEN_BRIGHTNESS, preferencesHelper.getScreenBrightness());
                    }
                }
            }
        }

        // The action bar is shown or hidden only if the toolbar was installed in onCreate.
        if (preferencesHelper.alwaysHideToolbar()) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
        }
        else {
            if (getSupportActionBar() != null) {
                getSupportActionBar().show();
            }
        }

        switchTheme();
        handleMenuItemVisibility();

        // Keep-screen-on is dropped while forceScreenOff is set, so a requested screen-off is not
        // undone by the window flag; onResume clears forceScreenOff before calling this.
        if (preferencesHelper.keepScreenOn() && KioskLauncher.forceScreenOff == false) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Force the orientation
        DeviceOwner.setOrientation(this);

        setKioskTitle();
        handleLauncherIcon();

        if (DeviceOwner.canStatusBarBeDisabled(this)) {
            DeviceOwner.setStatusBarDisabled(this, preferencesHelper.preventNotificationAccess());
        }

        DeviceOwner.setUserRestrictions(this);
        DeviceOwner.setDefaultLauncher(this);

        if (preferencesHelper.isDefaultBrowser()) {
            DeviceOwner.setDefaultBrowser(this);
        }

        DeviceOwner.disableKeyGuard(this);
        DeviceOwner.setPermissionsPolicy(this);
    }

    /**
     * The catch covers a missing action bar when the toolbar was not installed.
     */
    private void setKioskTitle() {
        try {
            getSupportActionBar().setTitle(preferencesHelper.getKioskTitle());
        } catch (Exception e) {
            //
        }
    }

    /**
     * hideMenuItems overrides everything; otherwise exit and settings are shown and restart,
     * reboot and clear-data follow their own preferences. Called from configureUI, which can run
     * before the menu exists.
     */
    private void handleMenuItemVisibility() {
        if (mExit != null) {
            mExit.setVisible(preferencesHelper.hideMenuItems() == false);
        }

        if (mSettings != null) {
            if (preferencesHelper.hideMenuItems()) {
                mSettings.setVisible(false);
            } else {
                mSettings.setVisible(true);
            }
        }

        if (mRestartApp != null) {
            if (preferencesHelper.hideMenuItems()) {
                mRestartApp.setVisible(false);
            } else {
                mRestartApp.setVisible(PreferencesHelper.getInstance().showRestartAppMenuItem());
            }
        }

        if (mRebootDevice != null) {
            if (preferencesHelper.hideMenuItems()) {
                mRebootDevice.setVisible(false);
            } else {
                mRebootDevice.setVisible(PreferencesHelper.getInstance().showRebootDeviceMenuItem());
            }
        }

        if (mClearAppData != null) {
            if (preferencesHelper.hideMenuItems()) {
                mClearAppData.setVisible(false);
            } else {
                mClearAppData.setVisible(PreferencesHelper.getInstance().showClearAppDataMenuItem());
            }
        }
    }

    /**
     * Picks the home icon: the custom image when that preference is set, the launcher icon for
     * builds with the force-app-icon flag, otherwise a title drawable chosen by theme.
     */
    private void handleLauncherIcon() {
        // Try to load the uploaded custom image
        if (preferencesHelper.customLauncherIcon()) {
            try {
                String imagePath =  StorageHelper.getKioskStorageDirectory(StorageHelper.ROOTDIR) + "customicon.png";
                File imageFile = new File(imagePath);

                if (imageFile.exists()) {
                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    // The icon is requested at 48 dp square, so on a 2.0-density screen it loads
                    // at 96 by 96 pixels.
                    int pixels = (int) (48 * metrics.density);

                    CustomTarget<Drawable> iconTarget = new CustomTarget<Drawable>(pixels, pixels) {
                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                            protectedFromGarbageCollectorTargets.remove(this);
                        }
                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) { }

                        @Override
                        public void onResourceReady (@NonNull Drawable resource, @Nullable Transition < ? super
                        Drawable > transition){
                            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                            getSupportActionBar().setHomeButtonEnabled(true);
                            getSupportActionBar().setHomeAsUpIndicator(resource);
                            protectedFromGarbageCollectorTargets.remove(this);
                        }
                    };

                    protectedFromGarbageCollectorTargets.add(iconTarget);
                    // Disk and memory caches are both skipped, so a replaced customicon.png shows
                    // up on the next load instead of a cached copy.
                    Glide.with(this).load(imageFile)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true).into(iconTarget);
                }
                else {
                    // With the custom icon enabled but no file present, the home-as-up icon is
                    // hidden instead of falling back to a default.
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                }
            }
            catch (Exception ex) {
                Timber.d(ex);
            }
        }
        else if (BuildConfig.FORCE_APP_ICON) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_launcher);
        }
        else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            // The theme name is compared in lower case, so "greyorange" matches in any
            // capitalisation; every other theme gets the white title drawable.
            if (PreferencesHelper.getInstance().getTheme().toLowerCase().equals("greyorange")) {
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_app_title);
            }
            else {
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_app_title_white);
            }
        }
    }

    /**
     * Returns true as soon as any network reports connected; it returns false when there is no
     * manager, no network array, no connected network, or an exception.
     */
    private boolean isNetworkAvailable(final Context context) {
        try {
            final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));

            if (connectivityManager != null) {
                Network[] networks = connectivityManager.getAllNetworks();

                if (networks != null) {
                    for (Network network : networks) {
                        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(network);

                        if (info != null && info.isConnected()) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
        catch (Exception e) {
            Timber.d(e);
        }

        return false;
    }

    /**
     * Shows the drawer fragment, reruns configureUI only when asked, then lets licenceHelper apply
     * its unlicensed handling to the sidebar and snackbar; any failure is logged.
     */
    private void handleAppDrawerFragmentVisibility(boolean reloadDrawer) {
        try {
            AppDrawerFragment appDrawerFragment = getAppDrawerFragment();

            getSupportFragmentManager().beginTransaction()
                    .show(appDrawerFragment).commit();

            if (reloadDrawer) {
                configureUI(true, false);
            }

            LinearLayout sidebar = findViewById(R.id.defaultHolder);

            if (sidebar != null) {
                licenceHelper.isUnlicensed(true, sidebar, unlicensedSnackbar);
            }
        }
        catch (Exception ex) {
            Timber.d(ex);
        }
    }

    /**
     * The #UID placeholder in the summary string is replaced with the device UID; the dialog is
     * built on the first call, and later calls re-show it or return when it is already on screen.
     */
    private void identifyDevice() {
        String alertMessage = getResources().getString(R.string.device_identify_summary).replace("#UID", preferencesHelper.getDeviceUID());

        if (identifyDialog != null) {
            if (identifyDialog.isShowing()) {
                return;
            }
            else {
                identifyDialog.show();
                return;
            }
        }

        identifyDialog = new AlertDialog.Builder(this)
                .setTitle(preferencesHelper.getKioskTitle())
                .setMessage(alertMessage)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * WiFi is toggled only when the licence allows all features and WiFi control is enabled, and
     * only when its current state differs from the preference; failures are ignored.
     */
    private void setupWifi() {
        try {
            if (licenceHelper.isAllowedAllFeatures() && PreferencesHelper.getInstance().controlWiFiState()) {
                WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                if (wifi.isWifiEnabled() != preferencesHelper.wifiEnabled()) {
                    wifi.setWifiEnabled(preferencesHelper.wifiEnabled());
                }
            }
        }
        catch (Exception ex) {
            //
        }
    }

    /**
     * Does nothing without a default app; otherwise any pending launch is replaced by one after
     * the configured seconds (15 gives 15000 ms), or after a fixed 10000 ms with a toast when
     * triggered by a long press.
     */
    public void delayDefaultAppLaunch(boolean isLongPress) {
        if (PreferencesHelper.getInstance().getDefaultApp() != null) {
            Timber.d("delayDefaultAppLaunch() called, remove callbacks");
            int delay = (PreferencesHelper.getInstance().getDefaultAppLaunchTime() * 1000);

            if (isLongPress) {
                Toast.makeText(KioskActivity.this, R.string.default_app_launch_long_press, Toast.LENGTH_SHORT).show();

                // Delay for 10 seconds if long pressed
                delay = 10000;
            }

            _launchDefaultAppHandler.removeCallbacks(_launchDefaultAppRunnable);
            _launchDefaultAppHandler.postDelayed(_launchDefaultAppRunnable, delay);
        }
    }

    /**
     * Field initialisers run before the constructor body whatever their position, so this Handler
     * exists, bound to the main thread, before the runnables are created.
     */
    private final Handler _launchDefaultAppHandler = new Handler();

    /**
     * Schedules a launch after the configured delay in seconds even when no default app is set;
     * the runnable checks that and the dialog state when it fires. A delay of 0 posts it to run as
     * soon as the main thread is free.
     */
    private void launchDefaultApp() {
        Timber.d("launchDefaultApp() called, remove callbacks, delayed for 10 seconds");
        long delay = (PreferencesHelper.getInstance().getDefaultAppLaunchTime() * 1000);

        _launchDefaultAppHandler.removeCallbacks(_launchDefaultAppRunnable);
        _launchDefaultAppHandler.postDelayed(_launchDefaultAppRunnable, delay);
    }

    /**
     * Static and assigned in the constructor, so a later-constructed instance replaces the
     * runnable posted and removed by every instance.
     */
    private static Runnable _launchDefaultAppRunnable;
}
