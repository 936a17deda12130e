/*
 * Shared steps of the settings tests: start SettingsActivity, open a root entry, tap a preference,
 * find the latest dialog and press one of its buttons. Each action idles the main looper
 * afterwards, so fragment transactions, dialogs and saves posted by the click are done before the
 * test asserts.
 */
package com.velsarel.kiosklauncher;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Shared steps of the settings tests.
 */
final class SettingsTestSupport {

    private SettingsTestSupport() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SettingsActivity startSettings() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Taps the root entry with the given key and returns the screen it opened.
     */
    @SuppressWarnings("unchecked")
    static <T extends PreferenceFragmentCompat> T open(SettingsActivity activity, String rootKey) {
        // The root screen must be the one in R.id.settings; after the click and idle that
        // container holds the opened screen, which the second lookup returns.
        PreferenceFragmentCompat root = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.settings);
        root.findPreference(rootKey).performClick();
        idle();
        return (T) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    static void tap(PreferenceFragmentCompat screen, String key) {
        screen.findPreference(key).performClick();
        idle();
    }

    static AlertDialog latestDialog() {
        // Casts to the androidx AlertDialog; any other latest dialog throws ClassCastException.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }
}
