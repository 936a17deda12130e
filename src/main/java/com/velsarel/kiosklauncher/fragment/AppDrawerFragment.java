/*
 * Shows the launcher's app grid and acts on each tap of an item: it can launch an app, open a
 * built-in screen, open a URL or show a folder popup. Two banner text views report update status
 * and remote-registration status. The host activity must implement OnFragmentInteractionListener;
 * onAttach stores it, and the touch, click and event handlers call back through it.
 * onActivityCreated binds the views and the click listener, then calls onHiddenChanged(false),
 * which creates the adapter on first use and reloads it later. While started, the fragment is
 * registered on the default EventBus and receives events on the main thread; install and uninstall
 * events refresh the grid. setColours draws a plain colour or a custom background image, loading
 * the image again only when the file's modification time changes.
 */
package com.velsarel.kiosklauncher.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.velsarel.kiosklauncher.BrowserActivity;
import com.velsarel.kiosklauncher.R;
import com.velsarel.kiosklauncher.adapter.AppsAdapter;
import com.velsarel.kiosklauncher.azure.RemoteCommunication;
import com.velsarel.kiosklauncher.bus.AppUpdateEvent;
import com.velsarel.kiosklauncher.bus.InternalEvent;
import com.velsarel.kiosklauncher.helper.LicenceHelper;
import com.velsarel.kiosklauncher.helper.PreferencesHelper;
import com.velsarel.kiosklauncher.helper.StorageHelper;
import com.velsarel.kiosklauncher.update.UpdateChecker;
import com.velsarel.kiosklauncher.util.AppDrawerClickListener;
import com.velsarel.kiosklauncher.util.AppState;
import com.velsarel.kiosklauncher.util.DeviceOwner;
import com.velsarel.kiosklauncher.util.FolderPopup;
import com.velsarel.kiosklauncher.util.Theme;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class AppDrawerFragment extends Fragment {

    /**
     * Set in onAttach from the host context. The touch handler, the drawer callbacks and the
     * registration event handling all call back through it.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Given to the adapter and to every FolderPopup opened from the grid, so items inside folders
     * launch through the same checks as top-level items.
     */
    private AppDrawerClickListener appDrawerClickListener;
    private RecyclerView appDrawerRecyclerView;
    private ImageView appDrawerImageView;
    private TextView updateAvailableTextView;
    private TextView registrationStatusTextView;
    private Boolean mIsActive = false;
    private AppsAdapter mAdapter;
    /**
     * Tap counter for the hidden multi-tap gesture, paired with the elapsed-realtime timestamp of
     * the tap that started the current burst.
     */
    private int tappedScreenCount = 0;
    private long tapScreenDelay = 0;
    /**
     * Elapsed-realtime of the last automatic update check. Because it starts at zero, the first
     * check runs only once the device has been up for more than fifteen minutes.
     */
    private long LAST_UPDATE_CHECK = 0;
    /**
     * Counts provisioning-registration failures. It sets both the retry delay and the point at
     * which retries stop.
     */
    private int registrationAttemptsCount = 0;
    /**
     * Modification time of the background file that was last loaded. Zero makes setColours load
     * the image again even if the file is unchanged.
     */
    private long customBackgroundLastModified = 0;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Clears the cached modification time so that setColours reloads and re-crops the
        // background after the configuration change. The redraw runs 500 ms later on the image
        // view's queue.
        appDrawerImageView.postDelayed(new Runnable() {
            @Override
            public void run() {
                customBackgroundLastModified = 0;
                setColours();
            }
        }, 500);

    }

    /**
     * Passed to passwordDialogRequested when the multi-tap gesture completes.
     */
    static final int OPEN_SETTINGS = 1;  // The request code

    public AppDrawerFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_app_drawer, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // The view fields are looked up here, after the fragment's view exists. The later
        // lifecycle and event handlers assume they are set.
        appDrawerRecyclerView = getView().findViewById(R.id.appDrawerRecyclerView);
        appDrawerImageView = getView().findViewById(R.id.appDrawerImageView);
        updateAvailableTextView = getView().findViewById(R.id.updateAvailable);
        registrationStatusTextView = getView().findViewById(R.id.registrationStatus);

        appDrawerRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        appDrawerRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.app_drawer_grid_width)));

        // The three launching callbacks first pass through LicenceHelper.canLaunchApps. Folder
        // opening and the default-app delay are not checked here.
        appDrawerClickListener = new AppDrawerClickListener() {
            @Override
            public void onLaunchApp(String packagename) {
                // DeviceOwner.setLockTaskPackages is called with null before every app launch,
                // whether or not the launch then succeeds. The settings-panel paths below pass a
                // single package instead.
                DeviceOwner.setLockTaskPackages(getActivity(), null);

                try {

                    // getLaunchIntentForPackage returns null for a package with no launcher
                    // activity; in that case nothing is started.
                    Intent intent = getActivity().getPackageManager().
                            getLaunchIntentForPackage(packagename);

                    if (intent != null) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        if (LicenceHelper.getInstance().canLaunchApps(getActivity(), true, "App Launch")) {
                            // Runs only when clear-on-launch is enabled and this package is in the
                            // clear-data list. In that case
                            // DeviceOwner.clearApplicationDataAndLaunch takes over the launch, and
                            // the return skips startActivity; any other package starts normally.
                            if(PreferencesHelper.getInstance().clearAppDataOnLaunch(requireActivity())) {
                                if(PreferencesHelper.getInstance().getClearDataApps() != null) {
                                    String[] clearDataApps = PreferencesHelper.getInstance().getClearDataApps();
                                    for(String clearDataApp : clearDataApps) {
                                        if(clearDataApp.equals(packagename)) {
                                            DeviceOwner.clearApplicationDataAndLaunch(requireActivity(), packagename, intent);
                                            return;
                                        }
                                    }
                                }
                            }
                            
                            startActivity(intent);
                        }
                    }

                } catch (Exception e) {
                    // Any failure while launching, such as no matching activity, is only logged.
                    Timber.d(e);
                }

            }

            @Override
            public void onLaunchActivity(String activityName) {
                if (LicenceHelper.getInstance().canLaunchApps(getActivity(), true, "Browser Launch")) {

                    // Built-in targets use pseudo activity names. A name that matches none of the
                    // branches does nothing.
                    if (activityName.equals("kiosklauncher.browser")) {
                        Intent browserIntent = new Intent(requireActivity(), BrowserActivity.class);
                        // SINGLE_TOP together with CLEAR_TOP reuses an existing BrowserActivity
                        // instead of stacking a new one on top of it.
                        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(browserIntent);
                    } else if (activityName.equals("kiosklauncher.wifi")) {
                        AppState.openWiFiSettings(requireActivity());
                    } else if (activityName.equals("kiosklauncher.wifipanel")) {
                        //open wifi panel
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // Settings panels exist only from Android 10 (Q), so on older releases
                            // this branch does nothing. The package that resolves the panel intent
                            // is passed to setLockTaskPackages as the only entry before the panel
                            // starts.
                            Intent intent = new Intent(Settings.Panel.ACTION_WIFI);
                            String pkg = DeviceOwner.getLockTaskPackageForIntent(requireActivity(), intent);
                            DeviceOwner.setLockTaskPackages(requireActivity(), new String[]{pkg});
                            startActivity(intent);
                        }

                    } else if (activityName.equals("kiosklauncher.connectivity")) {
                        //open connectivity panel
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            Intent intent = new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY);
                            String pkg = DeviceOwner.getLockTaskPackageForIntent(requireActivity(), intent);
                            DeviceOwner.setLockTaskPackages(requireActivity(), new String[]{pkg});
                            startActivity(intent);
                        }

                    } else if (activityName.equals("kiosklauncher.mobilenetwork")) {
                        //open mobile network settings
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // Same pattern as the panels above, applied to the data roaming
                            // settings screen.
                            Intent intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
                            String pkg = DeviceOwner.getLockTaskPackageForIntent(requireActivity(), intent);
                            DeviceOwner.setLockTaskPackages(requireActivity(), new String[]{pkg});
                            startActivity(intent);
                        }
                    }

                }
            }

            @Override
            public void onOpenUrl(String url) {

                if (LicenceHelper.getInstance().canLaunchApps(getActivity(), true, "Browser")) {
                    // The default-browser path sends ACTION_VIEW; a bad URL or a missing handler
                    // is only logged. Otherwise the URL goes to BrowserActivity in the "url"
                    // extra.
                    if (PreferencesHelper.getInstance().openLinksInDefaultBrowser()) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        } catch (Exception e) {
                            Timber.d(e);
                        }
                    } else {
                        Intent browserIntent = new Intent(requireActivity(), BrowserActivity.class);
                        browserIntent.putExtra("url", url);
                        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(browserIntent);
                    }
                }


            }

            @Override
            public void onOpenFolder(String folderName) {
                FolderPopup folderPopup = new FolderPopup();
                // The popup is anchored to the grid and reuses the same click listener.
                folderPopup.showPopupWindow(folderName, requireActivity(), appDrawerRecyclerView, appDrawerClickListener);
            }

            @Override
            public void delayDefaultAppLaunch(boolean isLongPress) {
                mListener.delayDefaultAppLaunch(isLongPress);
            }
        };

        appDrawerRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // The multi-tap gesture is armed only when at least one of these three preferences
                // is set.
                Boolean doRequestPassword = false;
                if (PreferencesHelper.getInstance().multiTapSettings() ||
                        PreferencesHelper.getInstance().hideMenuItems() ||
                        PreferencesHelper.getInstance().alwaysHideToolbar()) {
                    doRequestPassword = true;
                }

                if (doRequestPassword) {
                    // The burst window is 550 ms, or 1500 ms when more than four taps are
                    // required. It is measured from the first tap of the burst, not from the
                    // previous tap.
                    int delaySetting = 550;
                    if (PreferencesHelper.getInstance().getMultiTapSettingsCount() > 4) {
                        delaySetting = 1500;
                    }

                    switch (event.getAction() & MotionEvent.ACTION_MASK) {

                        case MotionEvent.ACTION_DOWN:

                            // A tap outside the window starts a new burst by setting the count to
                            // 1, and the increment below then raises it to 2. The k-th tap
                            // therefore gives k+1. With a setting of 3, the taps give 2, 3 and 4,
                            // and the third tap exceeds 3 and requests the password dialog.
                            if (SystemClock.elapsedRealtime() - tapScreenDelay > delaySetting) {
                                tappedScreenCount = 1;
                                tapScreenDelay = SystemClock.elapsedRealtime();
                            }

                            tappedScreenCount += 1;

                            if (tappedScreenCount > PreferencesHelper.getInstance().getMultiTapSettingsCount()) {
                                mListener.passwordDialogRequested(OPEN_SETTINGS);
                            }

                            break;

                    }
                }
                // Returning false leaves the touch unconsumed, so the RecyclerView still scrolls
                // and delivers item clicks.
                return false;
            }
        });

        updateAvailableTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the banner runs an update check with true as the second argument;
                // onResume passes false.
                UpdateChecker.checkForUpdate(getActivity(), true);
            }
        });


        // Initial setup uses the same path as unhiding the fragment.
        onHiddenChanged(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (PreferencesHelper.getInstance().isUserAllowedToInstallUpdates()) {
            // Automatic checks are throttled to one every 15 minutes (900,000 ms). When the user
            // may not install updates, the banner is hidden instead.
            if (SystemClock.elapsedRealtime() - LAST_UPDATE_CHECK > 60 * 15 * 1000) {
                LAST_UPDATE_CHECK = SystemClock.elapsedRealtime();
                UpdateChecker.checkForUpdate(getActivity(), false);
            }
        } else {
            updateAvailableTextView.setVisibility(View.GONE);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister call in onStop, so events are delivered only while the
        // fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppUpdateEvent(AppUpdateEvent event) {
        // When updates are not allowed the event is ignored. The banner keeps its current
        // visibility, which onResume and handleAppDrawer keep hidden.
        if (PreferencesHelper.getInstance().isUserAllowedToInstallUpdates()) {
            if (event.updateAvailable || event.updateInProgress) {
                updateAvailableTextView.setVisibility(View.VISIBLE);
                updateAvailableTextView.setText(event.message);
            } else {
                updateAvailableTextView.setVisibility(View.GONE);
            }
        }
    }



    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInternalEvent(InternalEvent event) {
        // The plain registration events only hide the status line. The provisioning variants below
        // show it with their own text.
        if (event.Type == "TYPE_REMOTE_REGISTRATION_START" ||
                event.Type == "TYPE_REMOTE_REGISTRATION_FAIL" ||
                event.Type == "TYPE_REMOTE_REGISTRATION_SUCCESS") {
            registrationStatusTextView.setVisibility(View.GONE);

        }
        // Provisioning start and success clear any click handler left over from an earlier
        // failure, so tapping the line no longer offers a retry.
        if (event.Type == "TYPE_REMOTE_REGISTRATION_START_PROVISIONING") {
            mListener.dismissUnlicensedSnackBar();
            registrationStatusTextView.setVisibility(View.VISIBLE);
            registrationStatusTextView.setText(R.string.registering_device);
            registrationStatusTextView.setOnClickListener(null);
        } else if (event.Type == "TYPE_REMOTE_REGISTRATION_SUCCESS_PROVISIONING") {
            mListener.dismissUnlicensedSnackBar();
            registrationStatusTextView.setVisibility(View.VISIBLE);
            registrationStatusTextView.setText(R.string.device_registered_successfully);
            registrationStatusTextView.setOnClickListener(null);

            // The success message hides itself after 10 seconds.
            registrationStatusTextView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    registrationStatusTextView.setVisibility(View.GONE);

                }
            }, 10 * 1000);

        } else if (event.Type == "TYPE_REMOTE_REGISTRATION_FAIL_PROVISIONING") {

            mListener.dismissUnlicensedSnackBar();
            // Worked example: failures 1 to 5 schedule retries after 1, 4, 9, 16 and 25 seconds,
            // and the fifth failure changes the text. The retry Runnable reads the current count
            // when it runs. After a sixth failure it waits 36 seconds, then resets the count to 0
            // without retrying.
            registrationAttemptsCount++;
            registrationStatusTextView.setVisibility(View.VISIBLE);

            if (registrationAttemptsCount >= 5) {
                registrationStatusTextView.setText(R.string.failed_to_register_device);
            }

            //retry delay grows with the square of the attempt count
            registrationStatusTextView.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (registrationAttemptsCount <= 5) {
                        RemoteCommunication.registerDevice(PreferencesHelper.getInstance().getProvisioningRegistrationKey(), true);
                    } else {
                        registrationAttemptsCount = 0;
                    }
                }
            }, registrationAttemptsCount * (registrationAttemptsCount * 1000));

            // Tapping the failure line offers a manual retry with the same provisioning key.
            // Choosing No hides the line.
            registrationStatusTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.failed_to_register_device)
                            .setMessage(R.string.retry_registration)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    RemoteCommunication.registerDevice(PreferencesHelper.getInstance().getProvisioningRegistrationKey(), true);
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    registrationStatusTextView.setVisibility(View.GONE);
                                }
                            }).show();

                }
            });

            // The status line hides itself 60 seconds after each failure; a later registration
            // event can show it again.
            registrationStatusTextView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    registrationStatusTextView.setVisibility(View.GONE);
                }
            }, 60 * 1000);

        } else if (event.Type == "TYPE_APP_INSTALLED" || event.Type == "TYPE_APP_UNINSTALLED") {
            // Package install and removal rebuild the app list through the same path used on
            // unhide.
            refreshApps();
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A host that does not implement the interface fails here, with a message naming the
            // host context.
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }


    @Override
    public void onHiddenChanged(boolean isHidden) {
        if (!isHidden) {
            // Drawer work happens only when the fragment becomes visible; hiding it does nothing.
            handleAppDrawer();
        }
    }

    private void handleAppDrawer() {

        try {

            if (!PreferencesHelper.getInstance().isUserAllowedToInstallUpdates()) {
                updateAvailableTextView.setVisibility(View.GONE);
            }

            // The greyorange theme uses the accent colour for the update banner; every other theme
            // uses the dark primary colour.
            if (PreferencesHelper.getInstance().getTheme().toLowerCase().equals("greyorange")) {
                updateAvailableTextView.setBackgroundColor(Theme.colorAccent(getActivity(), 0));
            } else {
                updateAvailableTextView.setBackgroundColor(Theme.colorPrimaryDark(getActivity(), 0));
            }

            // The first call builds the adapter around the shared click listener. Later calls
            // reload its app list and redraw it in place. Any exception is logged and leaves the
            // grid unchanged.
            if (mAdapter == null) {
                mAdapter = new AppsAdapter(getActivity(), appDrawerClickListener, false, "", null); //init
                appDrawerRecyclerView.setAdapter(mAdapter);
            } else {
                mAdapter.reloadApps();
                mAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            Timber.d(e);
        }
    }

    public void refreshApps() {
        handleAppDrawer();
    }

    public void setColours() {

        try {
            // Color.parseColor throws on a malformed colour string. The outer catch logs it, and
            // no background is changed.
            int backgroundColour = Color.parseColor(PreferencesHelper.getInstance().getBackgroundColour());

            if (PreferencesHelper.getInstance().customBackground()) {
                try {

                    // The custom image has a fixed file name in the kiosk storage root.
                    String fileName = StorageHelper.getKioskStorageDirectory(StorageHelper.ROOTDIR) + "custombackground.jpg";
                    File imgFile = new File(fileName);
                    if (imgFile.exists()) {



                        // The image reloads only when the file's modification time differs from
                        // the cached one. The RecyclerView becomes transparent so the image view
                        // behind it shows through. Glide's disk and memory caches are skipped so
                        // that a replaced file is read fresh.
                        if(customBackgroundLastModified != imgFile.lastModified()) {
                            appDrawerRecyclerView.setBackgroundColor(Color.TRANSPARENT);

                            Glide
                                    .with(this)
                                    .load(imgFile)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .skipMemoryCache(true)
                                    .centerCrop()
                                    .transition(DrawableTransitionOptions.withCrossFade())
                                    .into(appDrawerImageView);
                        }
                        // Recorded after every check, so a repeated call with an unchanged file
                        // skips the load.
                        customBackgroundLastModified = imgFile.lastModified();
                    

                    } else {
                        // Falls back to the plain colour when the file is missing. The image view
                        // is not cleared here.
                        appDrawerRecyclerView.setBackgroundColor(backgroundColour);
                    }
                } catch (Exception e) {
                    Timber.d(e);
                }
            } else {
                appDrawerRecyclerView.setBackgroundColor(backgroundColour);
            }

        } catch (Exception e) {
            Timber.d(e);
        }

    }


    /**
     * Implemented by the host activity. This fragment calls only passwordDialogRequested,
     * dismissUnlicensedSnackBar and delayDefaultAppLaunch.
     */
    public interface OnFragmentInteractionListener {
        void openSettingsRequested();

        void configureUIRequested(Boolean hideMenuItems, int requestCode, Boolean exitKioskMode);

        void exitRequested();

        void passwordDialogRequested(int requestCode);

        void dismissUnlicensedSnackBar();

        void delayDefaultAppLaunch(boolean isLongPress);
    }
}
