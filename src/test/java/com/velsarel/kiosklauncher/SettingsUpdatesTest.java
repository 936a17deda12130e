package com.velsarel.kiosklauncher;

import static com.velsarel.kiosklauncher.SettingsTestSupport.latestDialog;
import static com.velsarel.kiosklauncher.SettingsTestSupport.open;
import static com.velsarel.kiosklauncher.SettingsTestSupport.press;
import static com.velsarel.kiosklauncher.SettingsTestSupport.startServer;
import static com.velsarel.kiosklauncher.SettingsTestSupport.startSettings;
import static com.velsarel.kiosklauncher.SettingsTestSupport.tap;
import static com.velsarel.kiosklauncher.SettingsTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.velsarel.kiosklauncher.SettingsTestSupport.RecordingJobScheduler;
import com.velsarel.kiosklauncher.service.DownloadJobIntentService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingJobScheduler.class)
public class SettingsUpdatesTest {
    @Rule
    public final ProcessReset processReset = new ProcessReset();
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void checksForAnUpdateAndOffersToDownloadIt() throws Exception {
        RecordingJobScheduler.WORK.clear();
        File current = new File(folder.getRoot(), "current");
        assertTrue(current.mkdir());
        Files.write(new File(current, "klversion.json").toPath(),
                "{\"versioncode\":195,\"versionname\":\"1.6.8\"}".getBytes(StandardCharsets.UTF_8));
        SettingsActivity settings = startSettings();
        StandInServer server = startServer(folder.getRoot());
        try {
            PreferenceFragmentCompat updates = open(settings, "prefUpdatesFragment");
            Preference check = updates.findPreference("buttonCheckForUpdates");
            String available = settings.getString(R.string.update_available) + " 1.6.8 (195)";
            waitUntil(() -> available.equals(check.getSummary()));
            assertTrue(ShadowDialog.getShownDialogs().isEmpty());

            tap(updates, "buttonCheckForUpdates");
            waitUntil(() -> !ShadowDialog.getShownDialogs().isEmpty());
            press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
            Intent download = RecordingJobScheduler.WORK.get(0);
            assertEquals(DownloadJobIntentService.class.getName(), download.getComponent().getClassName());
            assertEquals("current", download.getStringExtra(DownloadJobIntentService.RELEASE_TYPE));
        } finally {
            server.stop();
        }
    }
}
