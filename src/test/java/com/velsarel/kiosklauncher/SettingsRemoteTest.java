/*
 * Tests registration and logout on the remote screen against the StandIn server the rule starts.
 * That server refuses every registration, so the refusal path runs for real, while
 * StandIn.registered sets the registered state directly before the screen opens. Server replies
 * are posted to the main looper, and Device.await and awaitRequest run the looper until the
 * expected request or state appears.
 */
package com.velsarel.kiosklauncher;

import static com.velsarel.kiosklauncher.SettingsTestSupport.latestDialog;
import static com.velsarel.kiosklauncher.SettingsTestSupport.open;
import static com.velsarel.kiosklauncher.SettingsTestSupport.press;
import static com.velsarel.kiosklauncher.SettingsTestSupport.startSettings;
import static com.velsarel.kiosklauncher.SettingsTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.velsarel.kiosklauncher.helper.PreferencesHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsRemoteTest {
    @Rule
    public final ProcessReset processReset = new ProcessReset();
    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void registrationThroughTermsAndKeyIsRefused() throws Exception {
        PreferencesHelper helper = PreferencesHelper.getInstance();
        SettingsActivity settings = startSettings();
        PreferenceFragmentCompat remote = open(settings, "prefRemoteFragment");
        Preference register = remote.findPreference("buttonRegistrationKey");
        // Diagnostics stay disabled while the device is not registered.
        assertFalse(remote.findPreference("buttonConnectionDiagnostics").isEnabled());

        tap(remote, "buttonRegistrationKey");
        AlertDialog terms = latestDialog();
        assertNotNull(terms.findViewById(R.id.termsText));
        // Accepting the terms opens the key dialog, whose OK stays disabled until a key is typed.
        press(terms, DialogInterface.BUTTON_POSITIVE);
        AlertDialog key = latestDialog();
        assertFalse(key.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((EditText) key.findViewById(R.id.txt_registration_key)).setText("REG-42");
        press(key, DialogInterface.BUTTON_POSITIVE);
        // The key is sent as JSON in the RegisterDevice body.
        assertTrue(standIn.awaitRequest("/klr/RegisterDevice").body.contains("\"registrationkey\":\"REG-42\""));
        // After the refusal a toast shows, the device stays unregistered, and the entry keeps its
        // registration title.
        Device.await(() -> ShadowToast.showedToast(settings.getString(R.string.failed_to_register_device)));
        assertFalse(helper.isRemotelyRegistered());
        assertEquals(settings.getString(R.string.pref_title_remote_registration_key), register.getTitle());
        assertFalse(remote.findPreference("buttonConnectionDiagnostics").isEnabled());
    }

    @Test
    public void registeredDeviceRunsDiagnosticsAndLogsOut() throws Exception {
        PreferencesHelper helper = PreferencesHelper.getInstance();
        // Set before startSettings so the screen is built in the registered state, with the logout
        // title and "paired" status.
        StandIn.registered();
        SettingsActivity settings = startSettings();
        PreferenceFragmentCompat remote = open(settings, "prefRemoteFragment");
        Preference register = remote.findPreference("buttonRegistrationKey");
        assertEquals(settings.getString(R.string.pref_title_remote_logout), register.getTitle());
        assertEquals(settings.getString(R.string.device_paired), remote.findPreference("buttonRemoteStatus").getTitle());

        tap(remote, "buttonConnectionDiagnostics");
        String results = ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
        // The results text is passed as the failure message so a mismatch shows what diagnostics
        // printed.
        assertTrue(results, results.contains("Device Registration Identifier: " + helper.getDeviceUID() + "."));
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);

        tap(remote, "buttonRegistrationKey");
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        Device.await(() -> !helper.isRemotelyRegistered());
        // DeregisterDevice carries the subscription key "sub-1" that registered() stored.
        assertEquals("sub-1", standIn.awaitRequest("/klr/DeregisterDevice").subscriptionKey);
        assertEquals(settings.getString(R.string.pref_title_remote_registration_key), register.getTitle());
        assertFalse(remote.findPreference("buttonConnectionDiagnostics").isEnabled());
    }

    @Test
    public void logoutCompletesAfterTheRemoteScreenIsLeft() {
        StandIn.registered();
        SettingsActivity settings = startSettings();
        PreferenceFragmentCompat remote = open(settings, "prefRemoteFragment");
        tap(remote, "buttonRegistrationKey");
        // performClick instead of press skips idling, so the reply is still pending when the back
        // step is posted.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the user goes back before the server's reply arrives
        new Handler(Looper.getMainLooper()).post(() -> settings.getSupportFragmentManager().popBackStackImmediate());

        Device.await(() -> !PreferencesHelper.getInstance().isRemotelyRegistered());
        // The screen is detached, yet the logout still completed, so the reply handler does not
        // need the fragment attached.
        assertNull(remote.getActivity());
    }
}
