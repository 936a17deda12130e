/*
 * Drives the About settings screen against the StandIn server rule, which records each request it
 * receives. The test checks the installation id, the licence banner and the licence key dialog.
 * The server is expected to refuse both activation and deactivation: each try ends in a toast
 * mentioning licence and leaves the LicenceHelper state as it was. Toasts are awaited by count
 * with Device.await, the first try expecting one toast and the second two.
 */
package com.velsarel.kiosklauncher;

import static com.velsarel.kiosklauncher.SettingsTestSupport.latestDialog;
import static com.velsarel.kiosklauncher.SettingsTestSupport.open;
import static com.velsarel.kiosklauncher.SettingsTestSupport.press;
import static com.velsarel.kiosklauncher.SettingsTestSupport.startSettings;
import static com.velsarel.kiosklauncher.SettingsTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;

import com.velsarel.kiosklauncher.helper.LicenceHelper;
import com.velsarel.kiosklauncher.helper.PreferencesHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsAboutTest {
    @Rule
    public final ProcessReset processReset = new ProcessReset();
    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void aboutShowsTheIdAndTellsTheUserWhenTheLicenceServerRefuses() throws Exception {
        // The helper is fetched before the activity starts, and this same instance is checked
        // after each refusal.
        LicenceHelper licence = LicenceHelper.getInstance();
        SettingsActivity settings = startSettings();
        // The banner is visible while no licence is activated.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.licenceBanner).getVisibility());
        PreferenceFragmentCompat about = open(settings, "prefAboutFragment");
        assertEquals(PreferencesHelper.getInstance().getDeviceUID(), about.findPreference("buttonInstallationID").getSummary());
        assertEquals(settings.getString(R.string.pref_title_licence_key), about.findPreference("buttonEnterLicenceKey").getTitle());

        tap(about, "buttonEnterLicenceKey");
        AlertDialog dialog = latestDialog();
        // The positive button starts disabled while the key field is empty. The test expects
        // typing a key to enable it before the press.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((EditText) dialog.findViewById(R.id.txt_licence)).setText("ABCD-1234");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        Device.await(() -> ShadowToast.shownToastCount() == 1);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("licence"));
        assertFalse(licence.isActivated());
        // The request path, together with a body that contains the typed key, confirms the
        // activation call reached the server.
        assertTrue(standIn.received().stream().anyMatch(r -> r.path.equals("/Licence/ActivateType")
                && r.body.contains("ABCD-1234")));

        // a licence activated earlier is offered for deactivation, which the server refuses as well
        licence.activateLicence(null, "ABCD-1234");
        // Popping back to the root and opening About again rebuilds the screen, so its title now
        // reflects the licence activated just above.
        settings.getSupportFragmentManager().popBackStackImmediate();
        about = open(settings, "prefAboutFragment");
        assertEquals(settings.getString(R.string.device_licensed), about.findPreference("buttonEnterLicenceKey").getTitle());
        tap(about, "buttonEnterLicenceKey");
        // For an activated licence the same preference opens a dialog whose positive button sends
        // the deactivation request.
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        Device.await(() -> ShadowToast.shownToastCount() == 2);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("licence"));
        assertTrue(standIn.received().stream().anyMatch(r -> r.path.equals("/Licence/Deactivate")));
        // The refused deactivation leaves the licence activated.
        assertTrue(licence.isActivated());
    }
}
