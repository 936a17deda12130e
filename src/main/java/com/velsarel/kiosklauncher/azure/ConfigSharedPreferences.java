/*
 * Moves configuration settings between ConfigPreference objects and SharedPreferences. Writing
 * stores each setting according to its declared type. uploadJsonFile reads every stored preference
 * back, converts the known keys into a JSON object, and hands the pretty-printed JSON to the
 * config polling service for upload. The three app-list keys are stored as string sets on write
 * and joined back into comma-separated strings on upload, and the two passwords are included only
 * when asked for.
 */
package com.velsarel.kiosklauncher.azure;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.velsarel.kiosklauncher.helper.PreferencesHelper;
import com.velsarel.kiosklauncher.model.Folder;
import com.velsarel.kiosklauncher.service.AutomaticConfigPollingIntentService;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

public class ConfigSharedPreferences {

    // Save (if value is null, set value to empty string)
    private static void put(ConfigPreference pref, SharedPreferences sharedPreferences) {
        // Type conversion to SharedPreference type and Save
        if (pref.getKey() == null || pref.getType() == null) {
            return;
        }
        // Each setting gets its own editor and its own asynchronous apply, so a list of N settings
        // produces N separate commits.
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Integer settings are saved as strings rather than ints, which is why uploadJsonFile
        // parses them back. A null value skips the save entirely and leaves any earlier stored
        // value in place.
        if (pref.getType().equals(Integer.class) || pref.getType().equals(int.class)) {
            if (pref.getValue() == null) {
                return;
            } else editor.putString(pref.getKey(), pref.getValue());
        } else if (pref.getType().equals(String.class)) {
            if (pref.getValue() == null) {
                pref.setEmptyValue();
            }
            if (pref.getKey().contentEquals(PreferenceType.visible_apps.name()) || pref.getKey().contentEquals(PreferenceType.allowed_apps.name()) || pref.getKey().contentEquals(PreferenceType.clear_data_apps.name())) {
                if (pref.getValue().equals("")) {
                    editor.putStringSet(pref.getKey(), Collections.emptySet());
                } else {

                    // Example: " com.a , com.b,com.a " is trimmed and split on commas with their
                    // surrounding whitespace, giving {com.a, com.b}; the duplicate collapses in
                    // the set and the original order is lost.
                    String[] packageNames = pref.getValue().trim().split("\\s*,\\s*");

                    // convert to set of strings
                    Set<String> set = new HashSet<>();
                    set.addAll(Arrays.asList(packageNames));

                    editor.putStringSet(pref.getKey(), set);
                }
            } else {
                editor.putString(pref.getKey(), pref.getValue());
            }
        } else if (pref.getType().equals(Boolean.class) || pref.getType().equals(boolean.class)) {
            if (pref.getValue() == null) {
                return;
            } else {
                editor.putBoolean(pref.getKey(), pref.getBooleanValue());
            }
        }
        // Types other than integer, string and boolean reach this point with nothing put, so the
        // commit is an empty edit.
        editor.apply();
    }

    // Save list of configuration settings
    public static void put(List<ConfigPreference> list, SharedPreferences sharedPreferences) {
        for (ConfigPreference pref : list) {
            put(pref, sharedPreferences);
        }
    }


    /**
     * Only keys that PreferenceType knows are exported, and any other stored preference is
     * ignored. Each key is converted inside its own try, so a bad value is logged and skipped
     * without stopping the others.
     */
    public static void uploadJsonFile(SharedPreferences sharedPreferences, boolean uploadPasswords, Context context) {
        JsonObject jsonObject = new JsonObject();
        Map<String, Object> map = (Map<String, Object>) sharedPreferences.getAll();
        PreferenceType.PreferenceTypeMap typeMap;
        for (String item : map.keySet()) {

            typeMap = PreferenceType.getPreferenceTypeMap(item);

            if (typeMap != null) {
                try {

                    if (typeMap.type == Integer.class) {
                        try {
                            // Integer-typed values are stored as strings by put. If the text is
                            // not a whole number, for example "2.5", parseInt fails and the value
                            // is sent as the float 2.5 instead.
                            jsonObject.addProperty(item, Integer.parseInt((String) map.get(item)));
                        } catch (Exception ex) {
                            Timber.d(ex);
                            jsonObject.addProperty(item, Float.parseFloat((String) map.get(item)));
                        }
                    } else if (item.equals(PreferenceType.visible_apps.name()) || item.equals(PreferenceType.allowed_apps.name()) || item.equals(PreferenceType.clear_data_apps.name())) {
                        jsonObject.addProperty(item, TextUtils.join(",", (Set<String>) map.get(item)));
                    } else if (!(map.get(item).getClass() == Boolean.class)) {
                        if (map.get(item).getClass() == String.class) {
                            // When uploadPasswords is false, the password keys are omitted
                            // entirely rather than sent blank.
                            if (item.equals(PreferenceType.settings_password.name()) || item.equals(PreferenceType.wifi_settings_password.name())) {
                                if (uploadPasswords) {
                                    jsonObject.addProperty(item, (String) map.get(item));
                                }
                            } else if (item.equals(PreferenceType.folders.name())) {
                                //Replace serialized string for folders with JSON array of folder objects
                                List<Folder> folders = PreferencesHelper.getInstance().getFoldersList();

                                try {
                                    // The folder list comes from PreferencesHelper, not from the
                                    // map value being iterated. If serialization throws, the
                                    // folders key is simply absent.
                                    jsonObject.add(item, new Gson().toJsonTree(folders));
                                } catch (Exception ex) {
                                    Timber.d(ex);
                                }
                            } else {
                                jsonObject.addProperty(item, (String) map.get(item));
                            }
                        }
                    } else {
                        jsonObject.addProperty(item, (Boolean) map.get(item));
                    }
                } catch (Exception e) {
                    Timber.d(e);
                }

            }
        }

        Gson gson = new GsonBuilder().setPrettyPrinting().create();


        Intent intent = new Intent(context, AutomaticConfigPollingIntentService.class);
        // The whole config travels as one pretty-printed string; if no key matched, that string is
        // an empty JSON object.
        AutomaticConfigPollingIntentService.startUploadConfig(context, intent, gson.toJson(jsonObject));

    }

}
