/*
 * Stores string values by key in a private SharedPreferences file of their own, with read, write
 * and clear-all operations. Every method catches and logs any exception, so a failed read yields
 * an empty string and a failed write or clear is dropped without notice.
 */
package com.velsarel.kiosklauncher.helper;

import android.content.Context;
import android.content.SharedPreferences;

import timber.log.Timber;

public class JSPreferences {

    private static final String PREFS_NAME = "javascript_values";

    public static String getValue(Context context, String key) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // A missing key also yields the empty string, so callers cannot tell an absent key
            // from a stored empty value.
            return sharedPreferences.getString(key, "");
        } catch (Exception err) {
            Timber.d(err);
        }
        return "";
    }

    public static void setValue(Context context, String key, String theValue ) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(key, theValue);
            // apply() writes to disk in the background, but getValue sees the new value at once.
            editor.apply();
        } catch (Exception err) {
            Timber.d(err);
        }
    }

    public static void clearAll(Context context) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Removes every key in this file only; other preference files are untouched.
            editor.clear();
            editor.apply();
        } catch (Exception err) {
            Timber.d(err);
        }
    }

}
