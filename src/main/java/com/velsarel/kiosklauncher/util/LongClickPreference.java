package com.velsarel.kiosklauncher.util;

import android.content.Context;

import androidx.preference.Preference;

/**
 * Preference created in code for the folder entries of the app drawer settings.
 */
public class LongClickPreference extends Preference {

    public LongClickPreference(Context context) {
        super(context);
    }
}
