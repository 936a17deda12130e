package com.velsarel.kiosklauncher.update;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.velsarel.kiosklauncher.KioskLauncher;
import com.velsarel.kiosklauncher.R;
import com.velsarel.kiosklauncher.azure.retrofit.AppVersion;
import com.velsarel.kiosklauncher.bus.AppUpdateEvent;
import com.velsarel.kiosklauncher.service.DownloadJobIntentService;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class UpdateChecker {
    public static void checkForUpdate(final Context context, final boolean showDownload) {
        EventBus.getDefault().post(new AppUpdateEvent(context.getString(R.string.checking_for_updates), false, false));

        // The version info of the current release lives under the APK storage base URL, so a dynamic Url request is used.
        String versionInfoUrl = context.getString(R.string.APK_STORAGE_URL) + "current/klversion.json";

        // GET the klversion.json of the current release
        Call<AppVersion> call = KioskLauncher.klrClient.getAppVersionWithDynamicUrl(versionInfoUrl);
        call.enqueue(new Callback<AppVersion>() {
            @Override
            public void onResponse(@NonNull Call<AppVersion> call, @NonNull Response<AppVersion> klVersionAppResponse) {
                if (klVersionAppResponse.body() != null) {
                    Timber.d(klVersionAppResponse.body().toString());

                    // Now we need to compare the published version with the installed app's version code
                    int installedVersionCode = 0;
                    try {
                        installedVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                    } catch (PackageManager.NameNotFoundException e) {
                        Timber.d(e);
                    }
                    if (klVersionAppResponse.body().versioncode > installedVersionCode) {
                        // Post event to bus
                        // Updates all listeners about update message and available
                        String message = context.getString(R.string.update_available) + " " + klVersionAppResponse.body().versionname + " (" + klVersionAppResponse.body().versioncode + ")";
                        EventBus.getDefault().post(new AppUpdateEvent(message, true, true));

                        // If showDownload is true, lets create the dialog for downloading and installing the APK file
                        if (showDownload) {
                            new AlertDialog.Builder(context)
                                    .setTitle(R.string.update)
                                    .setMessage(R.string.update_available_download_install)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            DownloadJobIntentService.downloadUpdate(context,
                                                    "com.velsarel.kiosklauncher.intent.UPGRADE_CURRENT_VERSION");
                                        }
                                    })
                                    .setNegativeButton(android.R.string.no, null).show();
                        }
                    } else {
                        // Post event to bus
                        // Updates all listeners about current version message
                        EventBus.getDefault().post(new AppUpdateEvent(context.getString(R.string.up_to_date), false, false));
                    }
                } else {
                    Timber.d(klVersionAppResponse.toString());

                    // Post event to bus
                    // Updates all listeners about the error
                    EventBus.getDefault().post(new AppUpdateEvent(context.getString(R.string.error_checking_updates), false, false));
                }
            }

            @Override
            public void onFailure(@NonNull Call<AppVersion> call, @NonNull Throwable t) {
                Timber.d(t);

                // Post event to bus
                // Updates all listeners about the error
                EventBus.getDefault().post(new AppUpdateEvent(context.getString(R.string.error_checking_updates), false, false));
            }
        });
    }
}
