/*
 * Walks the admin settings screen through every button in one test, and each step checks the
 * button's effect: Timber trees, intents recorded by the QueuedWork shadow, dialogs, toasts,
 * started activities, posted events and a restart alarm. The steps share state, so their order
 * matters: logging is switched back off before the JSON export, which then expects
 * "enable_logging": false. QueuedWork.run executes the queued config work, and its upload is read
 * back through Azurite.blob and the share id from the posted success event.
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.Settings;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import com.velsarel.kiosklauncher.bus.InternalEvent;
import com.velsarel.kiosklauncher.service.AutomaticConfigPollingIntentService;
import com.velsarel.kiosklauncher.ui.TempHome;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWork.class)
public class SettingsAdminTest {
    @Rule
    public final ProcessReset processReset = new ProcessReset();
    @Rule
    public final PostedEvents posted = new PostedEvents();
    @Rule
    public final Azurite azurite = new Azurite();

    @Test
    public void adminButtonsAct() throws Exception {
        String configUrl = "http://localhost:8765/store/config.json";
        // The URL is stored before startSettings so the download button's summary can show it when
        // the screen is built.
        Device.prefs().edit().putString("automatic_config_url", configUrl).commit();
        SettingsActivity settings = startSettings();
        PreferenceFragmentCompat admin = open(settings, "prefAdminFragment");

        // Each tap toggles logging, planting or removing one Timber tree, so the count goes 1 then
        // 0; the second tap leaves logging off for the export check below.
        tap(admin, "enable_logging");
        assertEquals(1, Timber.treeCount());
        tap(admin, "enable_logging");
        assertEquals(0, Timber.treeCount());

        assertEquals("Download from: " + configUrl, admin.findPreference("buttonDownloadConfig").getSummary());
        tap(admin, "buttonDownloadConfig");
        Intent download = lastWork();
        assertEquals(AutomaticConfigPollingIntentService.class.getName(), download.getComponent().getClassName());
        assertTrue(download.getBooleanExtra("FORCE_DOWNLOAD", false));

        tap(admin, "buttonCreateJSON");
        // The neutral button exports without passwords and the positive button includes them, as
        // the two assertions on settings_password show.
        press(latestDialog(), DialogInterface.BUTTON_NEUTRAL);
        String withoutPasswords = lastWork().getStringExtra("config");
        assertTrue(withoutPasswords.contains("\"enable_logging\": false"));
        assertFalse(withoutPasswords.contains("settings_password"));
        tap(admin, "buttonCreateJSON");
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(lastWork().getStringExtra("config").contains("\"settings_password\": \"1234\""));
        // Runs the queued polling-service intents so the upload happens; the success event has the
        // form "TYPE:id", and reduce keeps the last matching one.
        QueuedWork.run(AutomaticConfigPollingIntentService.class);
        String shared = posted.events.stream().filter(e -> e.startsWith(InternalEvent.TYPE_JSON_UPLOAD_SUCCESS + ":"))
                .reduce((first, last) -> last).get().split(":")[1];
        assertTrue(Azurite.blob("jsonconfig", shared + ".json").contains("\"settings_password\": \"1234\""));
        assertTrue(((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString()
                .contains("remote.example/c/" + shared));

        tap(admin, "buttonUploadLogs");
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("ACTION_LOG_ENTRY", lastWork().getAction());
        assertTrue(lastWork().getBooleanExtra("forceupload", false));

        tap(admin, "buttonExitLauncher");
        // Robolectric's package manager knows no other home app, so the button shows this toast
        // and falls back to the home settings screen.
        assertEquals("No other launchers available. Cannot reset.", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
        tap(admin, "buttonExitLauncherAlternative");
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
        // Cleared so the contains check below sees only events posted by the third exit button.
        posted.events.clear();
        tap(admin, "buttonExitLauncherAlternative2");
        assertTrue(posted.events.contains("TYPE_EXIT_KIOSK_MODE"));
        assertTrue(shadowOf(settings).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, settings.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(settings, TempHome.class)));

        // Restart books an alarm that reopens KioskActivity and kills the process after a delay;
        // idling the looper one second runs that delayed kill.
        tap(admin, "buttonRestartApplication");
        assertNotNull(Device.alarm(KioskActivity.class));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /**
     * Last intent recorded by QueuedWork; throws IndexOutOfBoundsException if nothing was queued.
     */
    private static Intent lastWork() {
        return QueuedWork.queue.get(QueuedWork.queue.size() - 1);
    }
}
