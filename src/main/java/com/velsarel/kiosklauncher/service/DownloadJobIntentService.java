/*
 * Downloads updates of this app's own APK, and arbitrary files, as queued background work. The
 * static entry points turn a request into an Intent with an action and extras and enqueue it under
 * one job ID. onHandleWork then routes by action on the worker thread. An update check fetches a
 * version descriptor and, when its version code is higher than the installed one, goes on to the
 * same APK download. On a provisioned device the APK is streamed into app storage, with progress
 * posted on the EventBus, and then handed to the upgrade service; otherwise, and for plain files
 * on non-legacy storage, the system DownloadManager does the transfer.
 */
package com.velsarel.kiosklauncher.service;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import androidx.core.app.SafeJobIntentService;

import com.velsarel.kiosklauncher.KioskLauncher;
import com.velsarel.kiosklauncher.R;
import com.velsarel.kiosklauncher.azure.retrofit.AppVersion;
import com.velsarel.kiosklauncher.bus.AppUpdateEvent;
import com.velsarel.kiosklauncher.helper.StorageHelper;
import com.velsarel.kiosklauncher.util.DeviceOwner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;

import timber.log.Timber;

public class DownloadJobIntentService extends SafeJobIntentService {
    private static final String ACTION_DOWNLOAD_KIOSK_LAUNCHER = "ACTION_DOWNLOAD_KIOSK_LAUNCHER";
    private static final String ACTION_CHECK_FOR_KIOSK_LAUNCHER_UPDATES = "ACTION_CHECK_FOR_KIOSK_LAUNCHER_UPDATES";

    /**
     * Extra key holding the release folder name, "beta" or "current", which downloadLatestVersion
     * inserts into the APK URL.
     */
    public static final String RELEASE_TYPE = "RELEASE_TYPE";
    private static final String ACTION_DOWNLOAD_FILES = "ACTION_DOWNLOAD_FILES";
    /**
     * Extra key for a String array of URLs; both downloadFiles overloads store it under this key
     * and onHandleWork reads it back.
     */
    private static final String URL_ARRAY = "URL_ARRAY";

    /**
     * Unique job ID for this service.
     */
    static final int JOB_ID = 4000;

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void downloadUpdate(Context context, String action) {
        // Maps the broadcast action to a storage folder: only the beta upgrade action selects
        // "beta", and every other action, known or not, falls through to "current". A null action
        // throws NullPointerException from the String switch.
        String releaseType;
        switch (action) {
            case "com.velsarel.kiosklauncher.intent.UPGRADE_BETA_VERSION":
                releaseType = "beta";
                break;
            case "com.velsarel.kiosklauncher.intent.UPGRADE_CURRENT_VERSION":
            default:
                releaseType = "current";
                break;
        }

        Intent intent = new Intent(context, DownloadJobIntentService.class);
        intent.putExtra(RELEASE_TYPE, releaseType);
        // The action, not the extra, decides routing in onHandleWork, which also drops this
        // request if RELEASE_TYPE is missing.
        intent.setAction(ACTION_DOWNLOAD_KIOSK_LAUNCHER);
        // All entry points share JOB_ID, so this service processes their work items one after
        // another.
        enqueueWork(context, DownloadJobIntentService.class, JOB_ID, intent);
    }

    public static void checkForUpdate(Context context) {
        Intent intent = new Intent(context, DownloadJobIntentService.class);
        intent.setAction(ACTION_CHECK_FOR_KIOSK_LAUNCHER_UPDATES);
        enqueueWork(context, DownloadJobIntentService.class, JOB_ID, intent);
    }

    public static void downloadFiles(Context context, String commaDelimitedUrls) {
        // An empty string enqueues nothing. The split strips whitespace around commas and drops
        // trailing empty entries, so " a.pdf , b.pdf, " becomes ["a.pdf", "b.pdf"].
        if (!commaDelimitedUrls.equals("")) {
            String[] urlArray = commaDelimitedUrls.trim().split("\\s*,\\s*");

            Intent intent = new Intent(context, DownloadJobIntentService.class);
            intent.setAction(ACTION_DOWNLOAD_FILES);
            intent.putExtra(URL_ARRAY, urlArray);
            enqueueWork(context, DownloadJobIntentService.class, JOB_ID, intent);
        }
    }

    public static void downloadFiles(Context context, List<String> urlArray) {
        if (!urlArray.equals("")) {
            Intent intent = new Intent(context, DownloadJobIntentService.class);
            intent.setAction(ACTION_DOWNLOAD_FILES);
            // The list is copied into a String[] so that it travels under the same extra, with the
            // same type, as the comma-delimited overload.
            intent.putExtra(URL_ARRAY, urlArray.toArray(new String[urlArray.size()]));
            enqueueWork(context, DownloadJobIntentService.class, JOB_ID, intent);
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Read before the action test although only the APK download branch needs it; an intent
        // with any other or unknown action matches no branch and does nothing.
        String releaseType = intent.getStringExtra(RELEASE_TYPE);

        if (ACTION_DOWNLOAD_KIOSK_LAUNCHER.equals(intent.getAction()) && releaseType != null) {
            downloadLatestVersion(releaseType);
        } else if (ACTION_CHECK_FOR_KIOSK_LAUNCHER_UPDATES.equals(intent.getAction())) {
            checkForUpdateOnServer();
        } else if (ACTION_DOWNLOAD_FILES.equals(intent.getAction())) {
            // Receives the array stored by either downloadFiles overload.
            downloadFiles(intent.getStringArrayExtra(URL_ARRAY));
        }
    }

    private void checkForUpdateOnServer() {
        // The version descriptor is always read from the "current" folder, so an automatic check
        // only ever downloads a current build.
        String json_url = getString(R.string.APK_STORAGE_URL) + "current/klversion.json";
        Call<AppVersion> call = KioskLauncher.klrClient.getAppVersionWithDynamicUrl(json_url);
        // The job runs on its worker thread, so the call and the download that follows are made here
        try {
            Response<AppVersion> response = call.execute();
            if (response.body() != null) {
                Timber.d(response.body().toString());
                // newer than the installed version code
                if (response.body().versioncode > getPackageManager().getPackageInfo(getPackageName(), 0).versionCode) {
                    downloadLatestVersion("current");
                }
            }
        } catch (Exception e) {
            // Any exception, from the network call or from the package lookup, is only logged; no
            // event is posted and no download starts.
            Timber.d(e);
        }
    }

    private void downloadLatestVersion(String releaseType) {

        // Reported before anything else is checked, so the history records a start even when the
        // download later fails or is passed to DownloadManager.
        ReportHistoryJobIntentService.enqueueWork(this, ReportHistoryJobIntentService.DOWNLOAD_STARTED, null);

        // get name of current app version
        String packageName = getPackageName();
        if (packageName != null) {
            // get update version
            String url = getString(R.string.APK_STORAGE_URL) + releaseType + "/" + packageName + ".apk";

            // Target of the direct download: app-specific external storage, with the file named
            // after the package.
            File apkFile = new File(getExternalFilesDir(null).toString(), packageName + ".apk");

            if (DeviceOwner.isDeviceProvisioned(this)) {
                try {
                    // Clears an APK left by an earlier run. A failed delete is ignored, because
                    // the FileOutputStream below truncates the file anyway.
                    apkFile.delete();
                } catch (Exception ignored) {
                }
                boolean downloaded = false;
                // download the apk directly
                Call<ResponseBody> call = KioskLauncher.klrClient.downloadFileWithDynamicUrl(url);
                try {
                    Response<ResponseBody> response = call.execute();
                    if (response.isSuccessful()) {
                        EventBus.getDefault().post(new AppUpdateEvent(getString(R.string.download_started), false, true));
                        // The isAPK flag makes the copy post progress per chunk. downloaded
                        // becomes true only when the whole body was written and flushed.
                        downloaded = writeResponseBodyToDisk(response.body(), apkFile, true);
                    } else {
                        EventBus.getDefault().post(new AppUpdateEvent(getString(R.string.download_failed), false, true));
                    }
                } catch (Exception e) {
                    Timber.d(e);
                    EventBus.getDefault().post(new AppUpdateEvent(getString(R.string.download_failed), false, true));
                }

                if (downloaded) {
                    // Only a complete file reaches the upgrade service; the failure paths post
                    // download_failed instead.
                    UpgradeJobIntentService.startActionUpgradeService(this);
                } else {
                    EventBus.getDefault().post(new AppUpdateEvent(getString(R.string.download_failed), false, true));
                }

            } else {
                // Without provisioning, the system DownloadManager saves the APK to public
                // Downloads with a completion notification. This method neither waits for that
                // download nor starts the upgrade.
                try {
                    DownloadManager downloadManager;
                    DownloadManager.Request request = new DownloadManager.Request(
                        Uri.parse(url));

                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, packageName + ".apk");
                    request.setMimeType("application/vnd.android.package-archive");

                    // get download service and enqueue file
                    downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    downloadManager.enqueue(request);
                } catch (Exception e) {
                    Timber.d(e);
                }
            }
        } else Timber.d("There appears to be no version installed.");
    }

    private void downloadFiles(String[] urlArray) {
        // On legacy storage each URL is fetched here synchronously and written straight into
        // public Downloads. Otherwise each URL becomes a DownloadManager request that completes
        // after this method returns.
        if (StorageHelper.usingLegacyStorage()) {
            for (String url : urlArray) {
                // download the file directly into Downloads
                Call<ResponseBody> call = KioskLauncher.klrClient.downloadFileWithDynamicUrl(url);
                try {
                    // guessFileName takes the name from the URL path, so .../docs/report.pdf gives
                    // report.pdf; two URLs with the same last segment write to the same file.
                    String filename = URLUtil.guessFileName(url, null, null);
                    File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), filename);
                    Response<ResponseBody> response = call.execute();
                    if (response.isSuccessful()) {
                        writeResponseBodyToDisk(response.body(), file, false);
                    }
                } catch (Exception e) {
                    Timber.d(e);
                }
            }
        } else {
            for (String url : urlArray) {
                DownloadManager downloadManager;
                DownloadManager.Request request = new DownloadManager.Request(
                    Uri.parse(url));
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                String filename = URLUtil.guessFileName(url, null, null);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                // guess mime type
                String mimeType;
                if (MimeTypeMap.getSingleton().hasExtension(MimeTypeMap.getFileExtensionFromUrl(url))) {
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
                } else {
                    mimeType = "*/*";
                }
                request.setMimeType(mimeType);
                // get download service and enqueue file
                downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                downloadManager.enqueue(request);
            }
        }
    }

    /**
     * Copies the body into the file in 4096-byte chunks. Returns true only when the stream reached
     * its end, was flushed, and both streams closed; any IOException, including one thrown by
     * close in the finally block, makes it return false.
     */
    private boolean writeResponseBodyToDisk(ResponseBody body, File file, boolean isAPK) {
        try {

            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                byte[] buffer = new byte[4096];
                // OkHttp gives -1 here when the length is unknown, so logged and posted totals can
                // read "of -1".
                long fileSize = body.contentLength();
                long fileSizeDownloaded = 0;
                inputStream = body.byteStream();
                outputStream = new FileOutputStream(file);
                long fileSizeLogger = 0;
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    outputStream.write(buffer, 0, read);
                    // Logs at the first chunk and then whenever more than 250000 bytes have passed
                    // since the last log. The count is taken before this chunk is added, so with
                    // full 4096-byte reads the second log shows 253952 bytes, at the 63rd chunk.
                    if (fileSizeDownloaded - fileSizeLogger > 250000 || fileSizeDownloaded == 0) {
                        Timber.d("file download: " + fileSizeDownloaded + " of " + fileSize + " | " + file.getAbsolutePath());
                        fileSizeLogger = fileSizeDownloaded;
                    }
                    fileSizeDownloaded += read;
                    if (isAPK) {
                        // Posted once per chunk, so a 4 MiB APK read in full chunks produces 1024
                        // events.
                        EventBus.getDefault().post(new AppUpdateEvent("Downloaded " + fileSizeDownloaded + " of " + fileSize, false, true));
                    }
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

}
