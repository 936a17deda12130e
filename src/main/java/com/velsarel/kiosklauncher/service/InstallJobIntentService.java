/*
 * Downloads and installs APKs as queued background work on a device-owner device, reporting each
 * step back as device status messages. Callers enqueue either a list of AppInstall entries, built
 * from a comma-separated URL string when no package names are known, or a request to install the
 * bundled test APK. onHandleWork does nothing unless the device is provisioned. It then downloads
 * each entry in turn into one shared temp.apk, reads the package name from the archive, and passes
 * the path to DeviceOwner.installPackage. Failures are reported as status messages, with toasts
 * posted to the main thread through mHandler.
 */
package com.velsarel.kiosklauncher.service;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.app.SafeJobIntentService;

import com.velsarel.kiosklauncher.KioskLauncher;
import com.velsarel.kiosklauncher.R;
import com.velsarel.kiosklauncher.model.AppInstall;
import com.velsarel.kiosklauncher.model.DeviceStatusMessage;
import com.velsarel.kiosklauncher.util.DeviceOwner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import timber.log.Timber;

public class InstallJobIntentService extends SafeJobIntentService {
    /**
     * Extra key for the ArrayList of parcelable AppInstall entries.
     */
    private static final String APP_INSTALL_LIST = "APP_INSTALL_LIST";
    /**
     * Package name given to entries built from bare URLs. It is carried unchanged into every
     * status message for those entries, while the real name is read from the downloaded archive.
     */
    private static final String PACKAGE_NAME_NOT_DEFINED = "PACKAGE_NAME_NOT_DEFINED";

    private static final String TEST_PACKAGE_NAME = "com.velsarel.kiosktest";

    /**
     * Extra key selecting TYPE_APKS or TYPE_TEST_APK; an intent without it is treated as
     * TYPE_APKS.
     */
    static final String TYPE = "TYPE";
    /**
     * Unique job ID for this service.
     */
    static final int JOB_ID = 9000;
    /**
     * Created along with the service, so it posts to the thread that created the service; toast
     * uses it because onHandleWork runs on a worker thread.
     */
    final Handler mHandler = new Handler();

    private static final int TYPE_APKS = 1;
    private static final int TYPE_TEST_APK = 3;

    public static void startInstallService(Context context, String appList) {
        if (!appList.equals("")) {
            // Each trimmed, comma-separated URL becomes one entry. A string of only commas, such
            // as ",,", splits into nothing, and the size check below then enqueues no work.
            String[] urlArray = appList.trim().split("\\s*,\\s*");
            ArrayList<AppInstall> appInstalls = new ArrayList<>();
            for (String url : urlArray) {
                appInstalls.add(new AppInstall(url, PACKAGE_NAME_NOT_DEFINED));
            }

            Timber.d("Apps to install = %s", appInstalls.size());
            if(appInstalls.size() > 0) {
                Intent intent = new Intent(context, InstallJobIntentService.class);
                intent.putExtra(TYPE, TYPE_APKS);
                intent.putParcelableArrayListExtra(APP_INSTALL_LIST, appInstalls);
                enqueueWork(context, InstallJobIntentService.class, JOB_ID, intent);
            }
        }
    }

    /**
     * Enqueues the list as given, without the empty check of the String overload; an empty list
     * reaches handleInstall and does nothing there.
     */
    public static void startInstallService(Context context, ArrayList<AppInstall> appInstalls) {
        Intent intent = new Intent(context, InstallJobIntentService.class);
        intent.putExtra(TYPE, TYPE_APKS);
        intent.putParcelableArrayListExtra(APP_INSTALL_LIST, appInstalls);
        enqueueWork(context, InstallJobIntentService.class, JOB_ID, intent);
    }

    public static void installTestAPK(Context context) {
        try {
            // getPackageInfo throws NameNotFoundException when the test package is absent. The
            // catch is therefore the usual not-installed path: the error is logged and the install
            // is enqueued.
            PackageInfo info = context.getPackageManager().getPackageInfo(TEST_PACKAGE_NAME, 0);
            if(info != null) return;
        } catch (Exception e) {
            Timber.e(e);
        }
        Intent intent = new Intent(context, InstallJobIntentService.class);
        intent.putExtra(TYPE, TYPE_TEST_APK);
        enqueueWork(context, InstallJobIntentService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {

        // A request that arrives before provisioning is dropped, not retried; provisioning is
        // checked again before each install.
        if (!DeviceOwner.isDeviceProvisioned(this)) {
            // device not provisioned
            return;
        }

        // An intent without TYPE goes to handleInstall; any TYPE value other than 1 or 3 does
        // nothing.
        if (intent.getIntExtra(TYPE, TYPE_APKS) == TYPE_APKS) {
            ArrayList<AppInstall> appInstalls = intent.getParcelableArrayListExtra(APP_INSTALL_LIST);
            if (appInstalls != null) {
                handleInstall(appInstalls);
            }
        } else if (intent.getIntExtra(TYPE, TYPE_APKS) == TYPE_TEST_APK) {
            handleTestAPKInstall();
        }

    }

    private void handleInstall(ArrayList<AppInstall> appInstalls) {
        for (AppInstall appInstall : appInstalls) {
            // All entries share one temp.apk path, which each iteration deletes and rewrites, so
            // the loop handles entries strictly one after another.
            File file = new File(getExternalFilesDir(null).toString(), "temp.apk");
            try {
                file.delete();
            } catch (Exception ignored) {
            }

            // Status messages carry the entry's package name, which is PACKAGE_NAME_NOT_DEFINED
            // for entries built from a URL string.
            PollingJobIntentService.sendDeviceStatusMessage(
                this,
                new DeviceStatusMessage(
                    "downloading",
                    "Downloading " + appInstall.getUrl(),
                    "applicationinstallstatus",
                    appInstall.getPackageName()
                )
            );

            Call<ResponseBody> call = KioskLauncher.klrClient.downloadFileWithDynamicUrl(appInstall.getUrl());
            boolean downloaded = false;
            try {
                Response<ResponseBody> response = call.execute();
                if (response.isSuccessful()) {
                    // A successful response whose body cannot be fully written leaves downloaded
                    // false. It is reported only by the download failed message below, with no
                    // toast.
                    downloaded = writeResponseBodyToDisk(response.body(), file);
                    if(downloaded) {
                        PollingJobIntentService.sendDeviceStatusMessage(
                            this,
                            new DeviceStatusMessage(
                                "downloaded",
                                "Successfully downloaded " + appInstall.getUrl(),
                                "applicationinstallstatus",
                                appInstall.getPackageName()
                            )
                        );
                    }
                } else {
                    // A non-2xx response gets a toast here; its status message comes from the else
                    // branch below, since downloaded stays false.
                    toast(getString(R.string.failed_to_download) + " " + appInstall.getUrl());
                }
            } catch (Exception e) {
                Timber.d(e);
                toast(getString(R.string.failed_to_download) + " " + appInstall.getUrl());
                // An exception gets its own message with the error text, and the else branch below
                // then sends a second, plain download failed message.
                PollingJobIntentService.sendDeviceStatusMessage(
                    this,
                    new DeviceStatusMessage(
                        "download failed",
                        "Failed to download " + appInstall.getUrl() + " | Error = " + e.getMessage(),
                        "applicationinstallstatus",
                        appInstall.getPackageName()
                    )
                );
            }

            if(downloaded) {
                // Provisioning is checked again after the download; if it no longer holds, the
                // file is neither installed nor reported.
                if (DeviceOwner.isDeviceProvisioned(this)) {
                    try {
                        // The package name comes from the downloaded archive, not from appInstall.
                        // If the file is not a parseable APK, packageInfo is null, and the
                        // resulting NullPointerException lands in the catch below as install
                        // failed.
                        PackageInfo packageInfo = getPackageManager().getPackageArchiveInfo(
                            file.getPath(),
                                0
                        );
                        // A true result means installation started, not finished, so the status
                        // reads installing and includes the archive's versionName.
                        if (!DeviceOwner.installPackage(this, file.getPath(), packageInfo.packageName)) {
                            PollingJobIntentService.sendDeviceStatusMessage(
                                this,
                                new DeviceStatusMessage(
                                    "install failed",
                                    "Failed to start installing " + packageInfo.packageName,
                                    "applicationinstallstatus",
                                    appInstall.getPackageName()
                                )
                            );
                            toast(getString(R.string.failed_to_install) + " " + appInstall.getUrl());
                        } else {
                            PollingJobIntentService.sendDeviceStatusMessage(
                                this,
                                new DeviceStatusMessage(
                                    "installing",
                                    "Started installing " + packageInfo.packageName + " (" + packageInfo.versionName + ")",
                                    "applicationinstallstatus",
                                    appInstall.getPackageName()
                                )
                            );
                        }
                    } catch (Exception e) {
                        Timber.d(e);
                        toast(getString(R.string.failed_to_install) + " " + appInstall.getUrl());
                        PollingJobIntentService.sendDeviceStatusMessage(
                            this,
                            new DeviceStatusMessage(
                                "install failed",
                                "Failed to start installing " + appInstall.getUrl(),
                                "applicationinstallstatus",
                                appInstall.getPackageName()
                            )
                        );
                    }
                }
            }
            else {
                PollingJobIntentService.sendDeviceStatusMessage(
                    this,
                    new DeviceStatusMessage(
                        "download failed",
                        "Failed to download " + appInstall.getUrl(),
                        "applicationinstallstatus",
                        appInstall.getPackageName()
                    )
                );
            }
        }
    }

    private void handleTestAPKInstall() {

        if(DeviceOwner.isDeviceProvisioned(this)) {

            try {
                // allow the Play Store in lock task mode
                DeviceOwner.setLockTaskPackages(this, new String[]{"com.android.vending"});

                AssetManager assetManager = getAssets();

                String apkFileName = TEST_PACKAGE_NAME + ".apk";

                // copy apk from assets to external storage
                try {
                    // installPackage is given a file path, so the bundled APK is first copied out
                    // of assets into app-specific external storage. A copy error is only logged; a
                    // missing file then typically makes packageInfo null and ends in the outer
                    // catch with a toast.
                    InputStream in = assetManager.open(apkFileName);
                    OutputStream out = new FileOutputStream(getExternalFilesDir(null).toString() + "/" + apkFileName);
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    in.close();
                    out.flush();
                    out.close();
                } catch (Exception e) {
                    Timber.d(e);
                }

                File file = new File(getExternalFilesDir(null).toString(), apkFileName);

                // A null packageInfo, from a missing or unreadable file, throws on the next line
                // and is caught below, showing the same toast as a refused install.
                PackageInfo packageInfo = getPackageManager().getPackageArchiveInfo(file.getPath(),0);
                if (!DeviceOwner.installPackage(this, file.getPath(), packageInfo.packageName)) {
                    toast(getString(R.string.failed_to_install_test_apk));
                }
            } catch (Exception e) {
                Timber.d(e);
                toast(getString(R.string.failed_to_install_test_apk));
            }
        }
    }

    /**
     * Same copy loop as the download service's, without progress events. Returns true only when
     * the body reached end of stream, was flushed, and both streams closed; any IOException,
     * including one thrown by close in the finally block, makes it return false.
     */
    private boolean writeResponseBodyToDisk(ResponseBody body, File file) {
        try {

            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                byte[] buffer = new byte[4096];
                // -1 when the length is unknown, which only affects the logged total.
                long fileSize = body.contentLength();
                long fileSizeDownloaded = 0;
                inputStream = body.byteStream();
                outputStream = new FileOutputStream(file);
                long fileSizeLogger = 0;
                while(true) {
                    int read = inputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    outputStream.write(buffer, 0, read);
                    // Logs the first chunk and then each time more than 250000 bytes have passed
                    // since the last log, counted before the current chunk is added.
                    if (fileSizeDownloaded - fileSizeLogger > 250000 || fileSizeDownloaded == 0) {
                        Timber.d("file download: " + fileSizeDownloaded + " of " + fileSize + " | " + file.getAbsolutePath());
                        fileSizeLogger = fileSizeDownloaded;
                    }
                    fileSizeDownloaded += read;
                }
                outputStream.flush();
                return true;
            } catch (IOException e) {
                return false;
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (IOException e) {
            return false;
        }
    }

    // Shows a long toast on the main thread
    void toast(final CharSequence text) {
        // The Toast call is deferred to mHandler's thread and toast returns at once, so a run of
        // failures queues its toasts in order.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(InstallJobIntentService.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
