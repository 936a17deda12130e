/*
 * Drives the remote install, uninstall and file-download flow end to end. A configuration served
 * by the StandIn rule is fetched by the config polling job, which queues install and download
 * work. QueuedWork runs each job only when the test calls run, so every await waits for one job to
 * queue the next before that one is run. Each test first seeds the package manager through
 * installed(). It then reads the outcome from the requests the server received, the shadow package
 * installer and download manager, and the heartbeat bodies decoded by statuses().
 */
package com.velsarel.kiosklauncher.remote;

import static com.velsarel.kiosklauncher.Device.app;
import static com.velsarel.kiosklauncher.Device.await;
import static com.velsarel.kiosklauncher.Device.makeDeviceOwner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;

import com.velsarel.kiosklauncher.ProcessReset;
import com.velsarel.kiosklauncher.QueuedWork;
import com.velsarel.kiosklauncher.StandIn;
import com.velsarel.kiosklauncher.service.AutomaticConfigPollingIntentService;
import com.velsarel.kiosklauncher.service.DownloadJobIntentService;
import com.velsarel.kiosklauncher.service.InstallJobIntentService;
import com.velsarel.kiosklauncher.service.PollingJobIntentService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWork.class)
public class InstallTest {
    // A manifest-only package com.example.remoteapp, versionCode 3, linked with aapt2
    private static final File APK = new File("src/test/data/remoteapp.apk");

    @Rule
    public final ProcessReset processReset = new ProcessReset();
    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void configuredInstallUninstallAndDownloadRunOnADeviceOwner() throws Exception {
        // Installs and uninstalls are checked on a device owner, so ownership is granted before
        // polling starts.
        makeDeviceOwner();
        // Version 1 is present so the uninstall entry in the config names a package that really
        // exists.
        installed("com.example.old", 1);
        // Served under /store/remoteapp.apk, the path the install_apps url points at.
        standIn.store("remoteapp.apk", Files.readAllBytes(APK.toPath()));
        standIn.config("{\"install_apps\": [{\"version\": 3, \"package\": \"com.example.remoteapp\", \"url\": \"http://localhost:8765/store/remoteapp.apk\"}],"
                + " \"uninstall_apps\": [{\"package\": \"com.example.old\"}],"
                + " \"download_files\": [\"http://localhost:8765/store/manual.pdf\"]}");
        // Puts the device in the registered state that the polling path runs in.
        StandIn.registered();
        AutomaticConfigPollingIntentService.startPoll(app(), new Intent(app(), AutomaticConfigPollingIntentService.class), false);

        // Runs the queued config poll; its install and download work is only queued afterwards,
        // hence the await before running them.
        QueuedWork.run(AutomaticConfigPollingIntentService.class);
        await(() -> !QueuedWork.queued(InstallJobIntentService.class).isEmpty()
                && !QueuedWork.queued(DownloadJobIntentService.class).isEmpty());
        QueuedWork.run(InstallJobIntentService.class, DownloadJobIntentService.class);

        // Exactly one fetch of the APK: remoteapp is not installed, so the version 3 entry is
        // downloaded once.
        assertEquals(1, standIn.received("/store/remoteapp.apk").size());
        PackageInstaller installer = app().getPackageManager().getPackageInstaller();
        // The install is the only package installer session opened in this test, so get(0) is it.
        PackageInstaller.SessionInfo session = installer.getAllSessions().get(0);
        assertEquals("com.example.remoteapp", session.getAppPackageName());
        // The manual.pdf entry is handed to DownloadManager; getRequest(0) is that request.
        DownloadManager.Request file = shadowOf(app().getSystemService(DownloadManager.class)).getRequest(0);
        assertEquals("http://localhost:8765/store/manual.pdf", shadowOf(file).getUri().toString());

        // Robolectric's installer reports the install done at commit; the uninstall result is sent as the platform does
        shadowOf(installer).getLastUninstalledStatusReceiver("com.example.old").sendIntent(app(), 0,
                new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null);
        // Delivers the status intent sent above so the app records the uninstall result before the
        // heartbeat job runs.
        ShadowLooper.idleMainLooper();

        // The heartbeat job carries the status messages; statuses() reads them back in the order
        // they were sent.
        QueuedWork.run(PollingJobIntentService.class);
        // The uninstall starts first but finishes last, because its result only arrives with the
        // intent sent above.
        assertEquals("[uninstalling com.example.old, downloading com.example.remoteapp, downloaded com.example.remoteapp,"
                + " installing com.example.remoteapp, installed, uninstalled com.example.old]", statuses().toString());
    }

    @Test
    public void installIsSkippedWhenCurrentAndReportedWhenTheDownloadFails() throws Exception {
        makeDeviceOwner();
        // Same version as its config entry, so that entry is skipped and current.apk is never
        // requested.
        installed("com.example.current", 5);
        // missing.apk is never stored on the server, so its download fails.
        standIn.config("{\"install_apps\": [{\"version\": 5, \"package\": \"com.example.current\", \"url\": \"http://localhost:8765/store/current.apk\"},"
                + " {\"version\": 1, \"package\": \"com.example.missing\", \"url\": \"http://localhost:8765/store/missing.apk\"}]}");
        StandIn.registered();
        AutomaticConfigPollingIntentService.startPoll(app(), new Intent(app(), AutomaticConfigPollingIntentService.class), false);

        QueuedWork.run(AutomaticConfigPollingIntentService.class);
        await(() -> !QueuedWork.queued(InstallJobIntentService.class).isEmpty());
        // Install job before heartbeat job, so the failure statuses are already there when the
        // heartbeat is sent.
        QueuedWork.run(InstallJobIntentService.class, PollingJobIntentService.class);

        assertEquals(0, standIn.received("/store/current.apk").size());
        assertEquals("[downloading com.example.missing, download failed com.example.missing]", statuses().toString());
        // The toast is posted to the main looper and is only visible after idling.
        ShadowLooper.idleMainLooper();
        assertEquals("Failed to download http://localhost:8765/store/missing.apk", ShadowToast.getTextOfLatestToast());
        // No installer session is opened when the download fails.
        assertTrue(app().getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    /**
     * Registers a package with the given version code in the shadow package manager, as if it had
     * been installed before the test.
     */
    private void installed(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(versionCode);
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /**
     * Status and package of each status message the heartbeats carried, in order.
     */
    private List<String> statuses() throws Exception {
        List<String> statuses = new ArrayList<>();
        for (StandInServer.Received heartbeat : standIn.received("/heartbeat")) {
            JSONObject report = new JSONObject(heartbeat.body);
            // Heartbeats without a status message are skipped.
            if (report.has("devicestatusmessage")) {
                // The message is a JSON string nested inside the report, so it is parsed a second
                // time.
                JSONObject message = new JSONObject(report.getString("devicestatusmessage"));
                // The platform names the installed package; Robolectric's installer does not
                statuses.add((message.getString("status") + " " + message.optString("uniquedata").replace("null", "")).trim());
            }
        }
        return statuses;
    }
}
