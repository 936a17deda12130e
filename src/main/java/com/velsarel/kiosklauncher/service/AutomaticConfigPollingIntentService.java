/*
 * Fetches the launcher configuration as JSON, either from the remote service or from a local
 * klconfig.json file, and applies it. It also uploads a local configuration to blob storage under
 * a short random name. Callers enqueue work through startPoll or startUploadConfig, and
 * onHandleWork reads the TYPE extra to run downloadConfig or uploadConfig. handleJsonConfigObject
 * checks recognised preference keys against their declared type and validation rule, writes them
 * in one batch, and treats other keys as one-off commands such as installs, file downloads or a
 * wipe flag. A static Wi-Fi lock is held while a remote request is outstanding, and results go out
 * as EventBus events.
 */
package com.velsarel.kiosklauncher.service;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.util.Base64;

import androidx.core.app.SafeJobIntentService;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.velsarel.kiosklauncher.KioskLauncher;
import com.velsarel.kiosklauncher.R;
import com.velsarel.kiosklauncher.azure.ConfigPreference;
import com.velsarel.kiosklauncher.azure.ConfigSharedPreferences;
import com.velsarel.kiosklauncher.azure.PreferenceType;
import com.velsarel.kiosklauncher.azure.RemoteCommunication;
import com.velsarel.kiosklauncher.bus.InternalEvent;
import com.velsarel.kiosklauncher.helper.LicenceHelper;
import com.velsarel.kiosklauncher.helper.PreferencesHelper;
import com.velsarel.kiosklauncher.helper.StorageHelper;
import com.velsarel.kiosklauncher.model.AppInstall;
import com.velsarel.kiosklauncher.model.Folder;
import com.velsarel.kiosklauncher.model.Icon;
import com.velsarel.kiosklauncher.util.AppState;
import com.velsarel.kiosklauncher.util.DeviceOwner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.lang.reflect.Type;
import java.net.URI;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Download and upload requests share one job ID, so both kinds of work go through the same
 * enqueued job and are told apart only by the TYPE extra.
 */
public class AutomaticConfigPollingIntentService extends SafeJobIntentService {

    static final int JOB_ID = 8000;
    static final String TYPE = "TYPE";
    static final int TYPE_DOWNLOAD = 1;
    static final int TYPE_UPLOAD = 2;
    static final String FORCE_DOWNLOAD = "FORCE_DOWNLOAD";
    static final String wifiLockTag = "AutomaticConfigPollingWiFiLock";
    /**
     * Static so that every service instance and the asynchronous Retrofit callbacks acquire and
     * release the same lock; it is created lazily on the first keepWiFiOn call.
     */
    private static WifiManager.WifiLock wifiLock = null;
    /**
     * Set only while the synchronous part of a download runs; it is cleared as soon as the network
     * call has been enqueued, not when the response arrives.
     */
    private Intent currentJob = null;

    /**
     * The caller's intent is reused and tagged, so any extras it already carries travel with the
     * job; forceDownload is passed on to the remote getConfig request.
     */
    public static void startPoll(Context context, Intent intent, boolean forceDownload) {
        intent.putExtra(TYPE, TYPE_DOWNLOAD);
        intent.putExtra(FORCE_DOWNLOAD, forceDownload);
        enqueueWork(context, AutomaticConfigPollingIntentService.class, JOB_ID, intent);
    }

    /**
     * The JSON text rides in the intent's "config" extra and is read back unchanged by
     * onHandleWork.
     */
    public static void startUploadConfig(Context context, Intent intent, String jsonString) {
        intent.putExtra(TYPE, TYPE_UPLOAD);
        intent.putExtra("config", jsonString);
        enqueueWork(context, AutomaticConfigPollingIntentService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // A missing TYPE extra defaults to TYPE_DOWNLOAD, so an intent enqueued without startPoll
        // still triggers a poll with forceDownload false.
        if (intent.getIntExtra(TYPE, TYPE_DOWNLOAD) == TYPE_DOWNLOAD) {
            // A download arriving while currentJob is set is dropped rather than queued; because
            // the request itself is asynchronous, this guard covers only the setup before enqueue
            // returns.
            if (currentJob == null) {
                currentJob = intent;
                downloadConfig(true, intent.getBooleanExtra(FORCE_DOWNLOAD, false));
                currentJob = null;
            }
        } else if (intent.getIntExtra(TYPE, TYPE_DOWNLOAD) == TYPE_UPLOAD) {
            uploadConfig(intent.getStringExtra("config"));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The job may finish before the asynchronous download callback runs, so the lock is
        // released here as well; the callback's later release then finds it not held and does
        // nothing.
        keepWiFiOn(false, this);
    }

    private void downloadConfig(boolean useWifiLock, boolean forceDownload) {
        try {
            // When automatic configuration is off, no network call is made and the Wi-Fi lock is
            // never taken; the local klconfig.json branch below is used instead.
            if (PreferencesHelper.getInstance().automaticConfigEnabled()) {
                if (useWifiLock) {
                    // Acquired before the request is built so Wi-Fi stays up for the whole round
                    // trip; every exit path below releases it again when useWifiLock is set.
                    keepWiFiOn(true, getApplicationContext());
                }
                Call<JsonElement> call;
                // A registered device asks the service by subscription key and device UID; an
                // unregistered one fetches whatever JSON sits at the configured URL.
                if (PreferencesHelper.getInstance().isRemotelyRegistered()) {
                    call = KioskLauncher.klrClient.getConfig(PreferencesHelper.getInstance().getSubscriptionKey(), PreferencesHelper.getInstance().getDeviceUID(), forceDownload);
                } else {
                    call = KioskLauncher.klrClient.getConfigWithDynamicUrlRaw(PreferencesHelper.getInstance().getAutomaticConfigUrl());
                }
                // enqueue returns immediately, so handleJsonConfigObject runs later on Retrofit's
                // callback thread, not inside onHandleWork.
                call.enqueue(new Callback<JsonElement>() {
                    @Override
                    public void onResponse(Call<JsonElement> call, final Response<JsonElement> response) {
                        try {
                            Timber.d("Url = " + response.raw().request().url() + " | Status Code = " + response.raw().code());
                            // An error status usually leaves body() null, so nothing is applied; a
                            // body that is not a JSON object makes getAsJsonObject throw, which
                            // the catch below logs.
                            if (response.body() != null) {
                                handleJsonConfigObject(response.body().getAsJsonObject());
                            }
                            // Reached only if handling did not throw; otherwise the lock stays
                            // held until onDestroy or the next release call.
                            if (useWifiLock) {
                                keepWiFiOn(false, getApplicationContext());
                            }
                        } catch (Exception e) {
                            Timber.d(e);
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonElement> call, Throwable t) {
                        Timber.d(t);
                        if (useWifiLock) {
                            keepWiFiOn(false, getApplicationContext());
                        }
                    }
                });
            } else {
                // The storage directory string is joined directly to the file name, so that
                // directory value must already end with a path separator.
                File jsonFile = new File(StorageHelper.getKioskStorageDirectory(StorageHelper.ROOTDIR) + "klconfig.json");
                if (jsonFile.exists()) {
                    // try-with-resources closes the reader even if parsing fails; a file that is
                    // not a JSON object is logged and ignored.
                    try (FileReader reader = new FileReader(jsonFile)) {
                        JsonParser parser = new JsonParser();
                        handleJsonConfigObject(parser.parse(reader).getAsJsonObject());
                    } catch (Exception e) {
                        Timber.d(e);
                    }
                } else {
                    Timber.d("klconfig.json does not exist");
                }
            }
        } catch (Exception e) {
            // Covers failures before the call is enqueued, such as reading preferences or building
            // the request, so the lock taken above is not left held.
            Timber.d(e);
            if (useWifiLock) {
                keepWiFiOn(false, getApplicationContext());
            }
        }
    }

    /**
     * Keys that PreferenceType knows become ConfigPreference entries only when the JSON kind
     * matches the declared type and passes its validation rule; mismatches are silently skipped.
     * Other keys are acted on immediately as commands and never reach the preference batch.
     */
    private void handleJsonConfigObject(JsonObject jsonObject) {
        List<ConfigPreference> configPreferenceList = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
            // A null map means the key is not a stored preference; those keys fall through to the
            // command handling in the final else branch.
            PreferenceType.PreferenceTypeMap typeMap = PreferenceType.getPreferenceTypeMap(entry.getKey());

            if (typeMap != null) {
                JsonElement variable = entry.getValue();

                if (variable.isJsonPrimitive()) {
                    Type type = typeMap.type;
                    JsonPrimitive primitive = variable.getAsJsonPrimitive();
                    String value = null;
                    boolean valid = false;
                    if (primitive.isString()) {
                        if (type.equals(String.class)) {
                            value = primitive.getAsString();
                            if (typeMap.validationType == PreferenceType.ValidationType.TIME) {
                                // Accepts H:MM or HH:MM with hours 0 to 23, for example "7:05",
                                // "07:05" and "23:59", but not "24:00" or "7:5". An empty string
                                // is also accepted, so a time can be cleared.
                                if (value.equals("") || value.matches("^([0-9]|0[0-9]|1[0-9]|2[0-3]):[0-5][0-9]$")) {
                                    valid = true;
                                }
                            } else if (typeMap.validationType == PreferenceType.ValidationType.SERIAL_SOURCE) {
                                // Only these four exact spellings are accepted; matching is case
                                // sensitive, so "default" is dropped.
                                if (value.equals("DEFAULT") || value.equals("RIL_SERIAL_NUMBER") || value.equals("RO_SERIAL_NUMBER") || value.equals("SYS_SERIAL_NUMBER")) {
                                    valid = true;
                                }
                            } else if (typeMap.validationType == PreferenceType.ValidationType.ORIENTATION) {
                                // One of five fixed orientation labels, including the literal "Not
                                // Set", with spaces exactly as written.
                                if (value.equals("Not Set") || value.equals("LANDSCAPE") || value.equals("REVERSE LANDSCAPE") || value.equals("PORTRAIT") || value.equals("REVERSE PORTRAIT")) {
                                    valid = true;
                                }
                            } else if (typeMap.validationType == PreferenceType.ValidationType.THEME_COLOUR) {
                                // Twelve accepted colour names, matched case sensitively; "Custom"
                                // is among them.
                                if (value.equals("Blue") || value.equals("Cyan") || value.equals("Green") || value.equals("Grey") || value.equals("GreyOrange") || value.equals("Orange") || value.equals("Pink") || value.equals("Purple") || value.equals("Red") || value.equals("Teal") || value.equals("Yellow") || value.equals("Custom")) {
                                    valid = true;
                                }
                            } else {
                                // An empty default app is stored as null
                                if (typeMap.validationType == PreferenceType.ValidationType.DEFAULT_APP && value.equals(""))
                                    value = null;
                                // String preferences with no validation rule, or with DEFAULT_APP,
                                // accept any text.
                                valid = true;
                            }
                            // Failed validation discards only this key; the rest of the object is
                            // still processed.
                            if (valid)
                                configPreferenceList.add(new ConfigPreference(entry.getKey(), value, String.class));
                        }
                    } else if (primitive.isBoolean()) {
                        if (type.equals(Boolean.class)) {
                            // The boolean is stored as its text form, "true" or "false", and
                            // tagged Boolean for ConfigSharedPreferences to convert.
                            configPreferenceList.add(new ConfigPreference(entry.getKey(), primitive.getAsString(), Boolean.class));
                        }
                    } else if (primitive.isNumber()) {
                        if (type.equals(Integer.class)) {
                            // A number written with a decimal point, such as 12.7, is stored as
                            // the text "12.7" tagged Integer; the range checks below apply only to
                            // whole numbers.
                            if (primitive.getAsString().contains(".")) {
                                configPreferenceList.add(new ConfigPreference(entry.getKey(), String.valueOf(primitive.getAsDouble()), Integer.class));
                            } else {
                                boolean validInt = true;
                                // Brightness must lie in 0 to 255 inclusive, so 255 is kept and
                                // 300 is dropped.
                                if (typeMap.validationType == PreferenceType.ValidationType.BRIGHTNESS) {
                                    if (primitive.getAsInt() < 0 || primitive.getAsInt() > 255) {
                                        validInt = false;
                                    }
                                } else if (typeMap.validationType == PreferenceType.ValidationType.ICON_SIZE) {
                                    // Icon size must lie in 16 to 256 inclusive; for example 8 is
                                    // dropped and 64 is kept.
                                    if (primitive.getAsInt() < 16 || primitive.getAsInt() > 256) {
                                        validInt = false;
                                    }
                                }
                                if (validInt) {
                                    configPreferenceList.add(new ConfigPreference(entry.getKey(), primitive.getAsString(), Integer.class));
                                }
                            }
                        }
                    }
                } else if (variable.isJsonArray()) {
                    // Of the array-valued preferences, only folders and icons are handled; any
                    // other array value is ignored.
                    if (entry.getKey().equals(PreferenceType.folders.name())) {
                        try {
                            Gson gson = new Gson();
                            // Round-tripping through List<Folder> keeps only the fields Folder
                            // maps, and the result is stored as one JSON string preference.
                            List<Folder> jsonFolders = gson.fromJson(entry.getValue().toString(), new TypeToken<List<Folder>>() {
                            }.getType());
                            if (jsonFolders != null) {
                                String folders = gson.toJson(jsonFolders);
                                configPreferenceList.add(new ConfigPreference(entry.getKey(), folders, String.class));
                            } else {
                                Timber.d("Unable to parse folders into list object");
                            }
                        } catch (Exception ex) {
                            Timber.d(ex);
                        }
                    } else if (entry.getKey().equals(PreferenceType.icons.name())) {
                        try {
                            // The root directory is created first so the icons folder beneath it
                            // can be created; failures are only logged and the later file writes
                            // then fail per icon.
                            File rootDir = new File(StorageHelper.getKioskStorageDirectory(StorageHelper.ROOTDIR));
                            if (!rootDir.exists()) {
                                if (!rootDir.mkdirs()) {
                                    Timber.e("Failed to create rootDir: %s", rootDir.getAbsolutePath());
                                }
                            }
                            File iconFolder = new File(StorageHelper.getKioskStorageDirectory(StorageHelper.ICONS));
                            if (!iconFolder.exists()) {
                                if (!iconFolder.mkdirs()) {
                                    Timber.e("Failed to create iconFolder: %s (parent=%s exists=%s)", iconFolder.getAbsolutePath(), iconFolder.getParent(), iconFolder.getParentFile() != null && iconFolder.getParentFile().exists());
                                }
                            }
                            Timber.d("Icon dir create attempt: %s exists=%s parentExists=%s", iconFolder.getAbsolutePath(), iconFolder.exists(), iconFolder.getParentFile() != null && iconFolder.getParentFile().exists());

                            //Delete any old icons that are no longer needed
                            try {
                                // Files are checked against the icon list stored before this
                                // update, because the new list is saved only after the loop below.
                                File[] files = new File(StorageHelper.getKioskStorageDirectory(StorageHelper.ICONS)).listFiles();
                                if (files != null) {
                                    for (File file : files) {
                                        // File names must be an integer ID plus ".png"; any other
                                        // name throws, which ends this cleanup pass and leaves the
                                        // remaining files in place.
                                        int imageID = Integer.valueOf(file.getName().replace(".png", ""));
                                        // The stored icon list is fetched again for each file, so
                                        // the cost grows with files times icons.
                                        Icon icon = PreferencesHelper.getInstance().getIconsList().stream().filter(ic -> ic.imageID == imageID).findFirst().orElse(null);
                                        if (icon == null) {
                                            file.delete();
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                Timber.d(ex);
                            }

                            //Decode icons and save them to disk
                            List<Icon> iconsList = new ArrayList<>();
                            // Each element must carry ImageID, Data and Base64; a missing field
                            // throws out of the lambda and, through the outer catch, stops
                            // processing and skips saving the new icon list.
                            entry.getValue().getAsJsonArray().forEach(i -> {
                                JsonObject jsonIcon = i.getAsJsonObject();
                                int imageID = jsonIcon.get("ImageID").getAsInt();
                                String iconData = jsonIcon.get("Data").getAsString();
                                String base64ImageData = jsonIcon.get("Base64").getAsString();
                                // The icon is listed even if its image later fails to decode, so
                                // the stored list can name an ID with no file on disk.
                                iconsList.add(new Icon(imageID, iconData));
                                try {
                                    String imageFilename = imageID + ".png";
                                    File iconFile = new File(StorageHelper.getKioskStorageDirectory(StorageHelper.ICONS), imageFilename);
                                    // An existing file is never rewritten, so changing an icon's
                                    // image requires a new ImageID; otherwise the old picture
                                    // stays.
                                    if (!iconFile.exists()) {
                                        // A data-URI prefix is stripped if present; raw Base64
                                        // passes through unchanged.
                                        base64ImageData = base64ImageData.replace("data:image/png;base64,", "");
                                        byte[] decodedBytes = Base64.decode(base64ImageData, Base64.DEFAULT);
                                        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                                        if (bitmap == null)
                                            throw new IllegalArgumentException("Icon " + imageID + " is not an image");
                                        FileOutputStream out = new FileOutputStream(iconFile);
                                        // PNG is lossless and ignores the quality argument, so 90
                                        // has no effect here.
                                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                                        out.flush();
                                        out.close();
                                    }
                                } catch (Exception e) {
                                    Timber.d(e);
                                }
                            });
                            // Replaces the whole stored list with the one from this config; icons
                            // are not added to the preference batch, so they alone do not trigger
                            // a UI reload.
                            PreferencesHelper.getInstance().setIconsList(iconsList);
                        } catch (Exception ex) {
                            Timber.d(ex);
                        }
                    }
                } else if (variable.isJsonNull()) {
                    // An explicit JSON null clears a nullable preference by storing an empty
                    // string; for non-nullable keys the null is ignored.
                    if (typeMap.nullable) {
                        configPreferenceList.add(new ConfigPreference(entry.getKey(), "", String.class));
                    }
                }
            } else {
                // Command keys are acted on as they are met, in the JSON object's key order, and
                // each branch catches or ignores its own failures.
                if (entry.getKey().equals("custom_icon_base64")) {
                    try {
                        String base64Data = entry.getValue().getAsString();
                        // Only the PNG data-URI prefix is stripped; the decoded image is
                        // re-encoded as PNG to a fixed file name, overwriting any earlier custom
                        // icon.
                        base64Data = base64Data.replace("data:image/png;base64,", "");
                        byte[] decodedBytes = Base64.decode(base64Data, Base64.DEFAULT);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                        if (bitmap == null)
                            throw new IllegalArgumentException("custom_icon_base64 is not an image");
                        File customIconFile = new File(StorageHelper.getKioskStorageDirectory(StorageHelper.ROOTDIR), "customicon.png");
                        FileOutputStream out = new FileOutputStream(customIconFile);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                        out.flush();
                        out.close();
                    } catch (Exception ex) {
                        Timber.d(ex);
                    }
                } else if (entry.getKey().equals("custom_background_base64")) {
                    try {
                        String base64Data = entry.getValue().getAsString();
                        // Both the jpeg and jpg prefix spellings are stripped; the image is
                        // re-encoded as JPEG at quality 90, replacing any earlier background.
                        base64Data = base64Data.replace("data:image/jpeg;base64,", "");
                        base64Data = base64Data.replace("data:image/jpg;base64,", "");
                        byte[] decodedBytes = Base64.decode(base64Data, Base64.DEFAULT);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                        if (bitmap == null)
                            throw new IllegalArgumentException("custom_background_base64 is not an image");
                        File customImageFile = new File(StorageHelper.getKioskStorageDirectory(StorageHelper.ROOTDIR), "custombackground.jpg");
                        FileOutputStream out = new FileOutputStream(customImageFile);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                        out.flush();
                        out.close();
                    } catch (Exception ex) {
                        Timber.d(ex);
                    }
                } else if (entry.getKey().equals("licence_key")) {
                    // A key is sent for activation only while the licence is inactive and the key
                    // is non-empty, so repeated polls do not reactivate.
                    if (!LicenceHelper.getInstance().isActivated()) {
                        String licenceKey = entry.getValue().getAsString();
                        if (licenceKey != null && !licenceKey.equals("")) {
                            RemoteCommunication.activateLicence(null, licenceKey);
                        }
                    }
                } else if (entry.getKey().equals("disconnect_device")) {
                    // Only a true value acts; after disconnecting, beginInstantPolling starts an
                    // immediate poll rather than waiting for the next schedule.
                    if (entry.getValue().getAsBoolean()) {
                        PreferencesHelper.getInstance().disconnectRemoteManagement();
                        AppState.beginInstantPolling(getApplicationContext());
                    }
                } else if (entry.getKey().equals("wipe_device")) {
                    // The wipe is only recorded as received here, followed by an immediate poll.
                    if (entry.getValue().getAsBoolean()) {
                        PreferencesHelper.getInstance().setWipeCommandReceived();
                        AppState.beginInstantPolling(getApplicationContext());
                    }
                } else if (entry.getKey().equals("trial_expired")) {
                    // Both expiry flags are stored exactly as given, so false clears an earlier
                    // true.
                    PreferencesHelper.getInstance().setRemoteTrialExpired(entry.getValue().getAsBoolean());
                } else if (entry.getKey().equals("subscription_expired")) {
                    PreferencesHelper.getInstance().setRemoteSubscriptionExpired(entry.getValue().getAsBoolean());
                } else if (entry.getKey().equals("install_apps") || entry.getKey().equals("install_update_apps")) {
                    JsonArray apps = entry.getValue().getAsJsonArray();
                    ArrayList<AppInstall> installList = new ArrayList<>();
                    final PackageManager pm = getPackageManager();
                    apps.forEach(appInstall -> {
                        try {
                            int version = appInstall.getAsJsonObject().get("version").getAsInt();
                            String packageName = appInstall.getAsJsonObject().get("package").getAsString();
                            String downloadUrl = appInstall.getAsJsonObject().get("url").getAsString();
                            try {
                                PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
                                // Installed version 41 against requested 42 is queued; 42 against
                                // 42 is skipped.
                                if (PackageInfoCompat.getLongVersionCode(packageInfo) < version) {
                                    installList.add(new AppInstall(downloadUrl, packageName));
                                }
                            } catch (Exception e) {
                                // getPackageInfo throws when the package is not installed, so this
                                // catch is the path that queues fresh installs.
                                installList.add(new AppInstall(downloadUrl, packageName));
                                Timber.d(e);
                            }
                        } catch (Exception ex) {
                            Timber.d(ex);
                        }
                    });
                    // All qualifying apps go to the install service as one batch; an element
                    // missing a field is skipped on its own.
                    if (installList.size() > 0) {
                        InstallJobIntentService.startInstallService(this, installList);
                    }
                } else if (entry.getKey().equals("uninstall_apps")) {
                    JsonArray apps = entry.getValue().getAsJsonArray();
                    final PackageManager pm = getPackageManager();
                    apps.forEach(uninstall -> {
                        try {
                            String packageName = uninstall.getAsJsonObject().get("package").getAsString();
                            try {
                                // Throws if the package is not installed
                                pm.getPackageInfo(packageName, 0);
                                // Reached only when the lookup above succeeds, so uninstalls are
                                // requested only for packages present on the device.
                                DeviceOwner.uninstallPackage(this, packageName);
                            } catch (Exception e) {
                                Timber.d(e);
                            }
                        } catch (Exception ex) {
                            Timber.d(ex);
                        }
                    });
                } else if (entry.getKey().equals("download_files")) {
                    JsonArray files = entry.getValue().getAsJsonArray();
                    List<String> urls = new ArrayList<>();
                    // Each array element must be a plain string URL; any other element throws and
                    // abandons the whole download list.
                    files.forEach(file -> urls.add(file.getAsString()));
                    if (urls.size() > 0) {
                        DownloadJobIntentService.downloadFiles(this, urls);
                    }
                } else if (entry.getKey().equals("heartbeat_http_url")) {
                    try {
                        String url = entry.getValue().getAsString();
                        // An empty or missing URL leaves the current heartbeat address in place; a
                        // non-string value throws and is logged.
                        if (url != null && !url.isEmpty()) {
                            PreferencesHelper.getInstance().setHeartbeatHttpUrl(url);
                        }
                    } catch (Exception ex) {
                        Timber.d(ex);
                    }
                }
            }
        }
        // Only preferences collected above are written, in one batch, followed by a single reload
        // event; a config carrying only commands or icons posts no reload.
        if (!configPreferenceList.isEmpty()) {
            ConfigSharedPreferences.put(configPreferenceList, PreferenceManager.getDefaultSharedPreferences(KioskLauncher.getInstance().getApplicationContext()));
            EventBus.getDefault().post(new InternalEvent("TYPE_RELOAD_UI"));
        }
    }

    private void uploadConfig(String jsonString) {
        try {
            // The container address comes from a string resource; failures anywhere below fall
            // through to the fail event.
            CloudBlobContainer container = new CloudBlobContainer(new URI(getString(R.string.CONFIG_STORAGE_URL)));
            // A null name means the uniqueness check failed, which also leads to the fail event.
            String filename = GenerateUniqueConfigString(container);
            if (filename != null) {
                CloudBlockBlob uploadBlob = container.getBlockBlobReference(filename + ".json");
                uploadBlob.uploadText(jsonString);
                // The content type is set after the text upload and saved with a separate
                // properties call, so it takes effect only once uploadProperties succeeds.
                uploadBlob.getProperties().setContentType("application/json");
                uploadBlob.uploadProperties();
                // The success event carries the four-character name, without ".json", so it can be
                // shown to the user.
                EventBus.getDefault().post(new InternalEvent("TYPE_JSON_UPLOAD_SUCCESS", filename));
                return;
            }
        } catch (Exception e) {
            Timber.d(e);
        }
        EventBus.getDefault().post(new InternalEvent("TYPE_JSON_UPLOAD_FAIL"));
    }

    /**
     * Draws random four-character names until one has no existing blob; any storage error stops
     * the loop and returns null instead of retrying.
     */
    private static String GenerateUniqueConfigString(CloudBlobContainer container) {
        String filename = null;
        boolean isUnique = false;
        while (!isUnique) {
            try {
                String candidate = generateRandomString(4);
                CloudBlockBlob blob = container.getBlockBlobReference(candidate + ".json");
                // Each attempt costs one existence request; there is no cap on attempts while
                // names keep colliding.
                if (!blob.exists()) {
                    isUnique = true;
                    filename = candidate;
                }
            } catch (Exception e) {
                Timber.d(e);
                break;
            }
        }
        return filename;
    }

    public static String generateRandomString(int length) {
        // 31 characters: digits 2 to 9 and upper-case letters without I, L and O. Four characters
        // give 31^4 = 923,521 possible names.
        String allowed = "23456789ABCDEFGHJKMNPQRSTUVWXYZ";
        int allowedLength = allowed.length();
        // A new SecureRandom is created on every call.
        Random random = new SecureRandom();
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < length; i++) {
            result.append(allowed.charAt(random.nextInt(allowedLength)));
        }
        return result.toString();
    }

    /**
     * Keep the WiFi switched on during the automatic config poll, but only switch it on if it is not already switched on
     */
    public static void keepWiFiOn(boolean neverSleep, Context context) {
        try {
            // The lock is created once and kept in the static field; if the Wi-Fi service is
            // unavailable it stays null and later calls do nothing.
            if (wifiLock == null) {
                WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (wm != null)
                    wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, wifiLockTag);
            }
            if (wifiLock != null) {
                // The isHeld checks make repeated acquire or release calls harmless, so the
                // download callbacks and onDestroy can all release without double-releasing.
                if (neverSleep && !wifiLock.isHeld()) {
                    wifiLock.acquire();
                    Timber.d("Acquired WiFi Lock");
                } else if (!neverSleep && wifiLock.isHeld()) {
                    wifiLock.release();
                    Timber.d("Released WiFi Lock");
                }
            }
        } catch (Exception e) {
            Timber.d(e);
        }
    }
}
