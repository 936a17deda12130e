/*
 * Tests the launcher's self-update. UpdateChecker reads klversion.json from the server's current
 * folder and reports whether its versioncode is newer. DownloadJobIntentService saves the APK into
 * external files and queues UpgradeJobIntentService, which opens an installer session for the
 * app's own package. After the replace broadcast the home activity starts again, and the
 * upgrade-complete alarm turns the screen off. The other tests check that a missing, equal or
 * already-installed version downloads nothing.
 */
package com.velsarel.kiosklauncher.remote;

import static com.velsarel.kiosklauncher.Device.alarm;
import static com.velsarel.kiosklauncher.Device.app;
import static com.velsarel.kiosklauncher.Device.await;
import static com.velsarel.kiosklauncher.Device.fire;
import static com.velsarel.kiosklauncher.Device.makeDeviceOwner;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.velsarel.kiosklauncher.KioskActivity;
import com.velsarel.kiosklauncher.KioskLauncher;
import com.velsarel.kiosklauncher.ProcessReset;
import com.velsarel.kiosklauncher.QueuedWork;
import com.velsarel.kiosklauncher.StandIn;
import com.velsarel.kiosklauncher.helper.PreferencesHelper;
import com.velsarel.kiosklauncher.receiver.UpgradeCompleteAlarmReceiver;
import com.velsarel.kiosklauncher.service.DownloadJobIntentService;
import com.velsarel.kiosklauncher.service.UpgradeJobIntentService;
import com.velsarel.kiosklauncher.update.UpdateChecker;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWork.class)
public class UpdateTest {
    @Rule
    public final ProcessReset processReset = new ProcessReset();
    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void newerVersionIsDownloadedInstalledAndRelaunched() throws Exception {
        makeDeviceOwner();
        // The remoteapp APK serves as the update file; only its bytes are compared.
        byte[] apk = Files.readAllBytes(new File("src/test/data/remoteapp.apk").toPath());
        // 195 is newer than the installed version, which the second test shows is reported current
        // at 194.
        standIn.store("current/klversion.json", "{\"versioncode\": 195, \"versionname\": \"1.6.8\"}");
        standIn.store("current/com.velsarel.kiosklauncher.apk", apk);

        UpdateChecker.checkForUpdate(app(), false);
        await(() -> standIn.events.contains("Update available: 1.6.8 (195)"));

        // As an upgrade push does when the screen is off
        PreferencesHelper.getInstance().setScreenOnPriorToUpgrade(false);
        DownloadJobIntentService.checkForUpdate(app());
        QueuedWork.run(DownloadJobIntentService.class);
        // Done within the job, before it returns
        assertEquals(1, QueuedWork.queued(UpgradeJobIntentService.class).size());
        // The APK is saved as com.velsarel.kiosklauncher.apk in the app's external files
        // directory.
        assertArrayEquals(apk, Files.readAllBytes(new File(app().getExternalFilesDir(null), "com.velsarel.kiosklauncher.apk").toPath()));
        assertTrue(standIn.events.contains("Download started"));

        QueuedWork.run(UpgradeJobIntentService.class);
        assertTrue(standIn.events.contains("Installation started"));
        // The session is for the app's own package.
        PackageInstaller.SessionInfo session = app().getPackageManager().getPackageInstaller().getAllSessions().get(0);
        assertEquals(app().getPackageName(), session.getAppPackageName());

        // The platform tells the new version it replaced the old one
        app().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app().getPackageName()));
        ShadowLooper.idleMainLooper();
        // The home activity is started again after the replace.
        assertEquals(KioskActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        // Fires the alarm the upgrade scheduled; since the screen was off before the upgrade, it
        // forces the screen off again.
        fire(alarm(UpgradeCompleteAlarmReceiver.class));
        ShadowLooper.idleMainLooper();
        assertTrue(KioskLauncher.forceScreenOff);
    }

    @Test
    public void currentOrMissingVersionIsNotDownloaded() throws Exception {
        makeDeviceOwner();
        // Nothing is stored yet, so reading klversion.json fails.
        UpdateChecker.checkForUpdate(app(), false);
        await(() -> standIn.events.contains("Error checking for updates"));

        // 194 is reported up to date, so the installed version is not older than it.
        standIn.store("current/klversion.json", "{\"versioncode\": 194, \"versionname\": \"1.6.7\"}");
        UpdateChecker.checkForUpdate(app(), false);
        await(() -> standIn.events.contains("The app is up to date"));
        DownloadJobIntentService.checkForUpdate(app());
        QueuedWork.run(DownloadJobIntentService.class);

        // When the app is already current there is no APK fetch and no upgrade work.
        assertEquals(0, standIn.received("/store/current/com.velsarel.kiosklauncher.apk").size());
        assertTrue(QueuedWork.queued(UpgradeJobIntentService.class).isEmpty());
    }

    @Test
    public void upgradedAppDoesNotFetchItsOwnVersionAgain() throws Exception {
        makeDeviceOwner();
        // Raises the installed version to 195, matching the published one, as after an upgrade.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionCode = 195;
        standIn.store("current/klversion.json", "{\"versioncode\": 195, \"versionname\": \"1.6.8\"}");

        UpdateChecker.checkForUpdate(app(), false);
        await(() -> standIn.events.contains("The app is up to date"));
        DownloadJobIntentService.checkForUpdate(app());
        QueuedWork.run(DownloadJobIntentService.class);
        assertEquals(0, standIn.received("/store/current/com.velsarel.kiosklauncher.apk").size());
    }
}
