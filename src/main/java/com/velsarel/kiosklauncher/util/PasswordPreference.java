package com.velsarel.kiosklauncher.util;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.EditTextPreference;

/**
 * Text preference for a password. Its dialog is PasswordPreferenceDialogFragmentCompat, which the
 * hosting fragment shows.
 */
public class PasswordPreference extends EditTextPreference {

    public PasswordPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The stored password is never shown as the summary, even if the XML asks for the simple
        // summary provider.
        setSummaryProvider(null);
    }
}
