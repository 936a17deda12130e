/*
 * Checks the updates screen against a klversion.json served by StandIn with code 195 and name
 * 1.6.8. Opening the screen checks on its own and only sets the summary to "update available 1.6.8
 * (195)", without a dialog. Tapping the check shows the offer, and its OK queues
 * DownloadJobIntentService with release type "current", the same folder the version file was
 * served from. Device.await is used because both results come back through the network.
 */
package com.velsarel.kiosklauncher;

import static com.velsarel.kiosklauncher.SettingsTestSupport.latestDialog;
import static com.velsarel.kiosklauncher.SettingsTestSupport.open;
import static com.velsarel.kiosklauncher.SettingsTestSupport.press;
import static com.velsarel.kiosklauncher.SettingsTestSupport.startSettings;
import static com.velsarel.kiosklauncher.SettingsTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.velsarel.kiosklauncher.service.DownloadJobIntentService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWork.class)
public class SettingsUpdatesTest {
    @Rule
    public final ProcessReset processReset = new ProcessReset();
    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void checksForAnUpdateAndOffersToDownloadIt() throws Exception {
        standIn.store("current/klversion.json", "{\"versioncode\":195,\"versionname\":\"1.6.8\"}");
        SettingsActivity settings = startSettings();
        PreferenceFragmentCompat updates = open(settings, "prefUpdatesFragment");
        Preference check = updates.findPreference("buttonCheckForUpdates");
        String available = settings.getString(R.string.update_available) + " 1.6.8 (195)";
        Device.await(() -> available.equals(check.getSummary()));
        // The automatic check on opening must only update the summary, never show a dialog.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        tap(updates, "buttonCheckForUpdates");
        Device.await(() -> !ShadowDialog.getShownDialogs().isEmpty());
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // The StandIn rule clears QueuedWork before each test, so index 0 is the download queued
        // by this OK.
        Intent download = QueuedWork.queue.get(0);
        assertEquals(DownloadJobIntentService.class.getName(), download.getComponent().getClassName());
        assertEquals("current", download.getStringExtra(DownloadJobIntentService.RELEASE_TYPE));
    }
}
