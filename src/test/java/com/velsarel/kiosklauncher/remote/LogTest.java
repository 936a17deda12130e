package com.velsarel.kiosklauncher.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeNotNull;

import android.content.Intent;

import androidx.preference.PreferenceManager;

import com.velsarel.kiosklauncher.KioskLauncher;
import com.velsarel.kiosklauncher.ProcessReset;
import com.velsarel.kiosklauncher.azure.model.DeviceEvent;
import com.velsarel.kiosklauncher.model.LogEntry;
import com.velsarel.kiosklauncher.model.LogEntry_;
import com.velsarel.kiosklauncher.service.ObjectBoxJobIntentService;
import com.velsarel.kiosklauncher.service.UploadReportDataJobIntentService;

import io.objectbox.Box;
import io.objectbox.BoxStore;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import timber.log.Timber;

/**
 * Needs the ObjectBox store, whose native library exists for x86-64 Linux only; elsewhere these tests are skipped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWork.class)
public class LogTest {
    @Rule
    public final ProcessReset processReset = new ProcessReset();
    @Rule
    public final StandIn standIn = new StandIn();

    private final KioskLauncher app = (KioskLauncher) RuntimeEnvironment.getApplication();
    private BoxStore store;

    @Before
    public void openStore() {
        store = app.getBoxStore();
        assumeNotNull(store);
        store.boxFor(LogEntry.class).removeAll();
        store.boxFor(DeviceEvent.class).removeAll();
    }

    @Test
    public void loggedLinesAreStoredAndPruned() throws Exception {
        ShadowLooper.idleMainLooper();
        Box<LogEntry> box = store.boxFor(LogEntry.class);
        List<LogEntry> old = new ArrayList<>();
        for (int i = 0; i < 2000; i++) {
            old.add(new LogEntry(0, new Date(i), "old " + i));
        }
        box.put(old);

        // As after an upload at 2000 lines: the blob store is out of reach here, and the storage library retries
        // a failed upload for about two minutes
        Field sinceUpload = ObjectBoxJobIntentService.class.getDeclaredField("logLineCountSinceUpload");
        sinceUpload.setAccessible(true);
        sinceUpload.setInt(null, 2000);

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_logging", true).apply();
        app.plantLoggingTrees();
        Timber.tag("Remote").i("Heartbeat sent");
        Timber.uprootAll();
        QueuedWork.run(ObjectBoxJobIntentService.class);

        List<LogEntry> kept = box.query().order(LogEntry_.id).build().find();
        assertEquals(1500, kept.size());
        assertEquals("old 501", kept.get(0).message);
        assertEquals("I/Remote: Heartbeat sent", kept.get(1499).message);
        assertEquals(0, sinceUpload.getInt(null));
    }

    @Test
    public void deviceEventsAreStoredAndKeptUntilUploaded() throws Exception {
        app.sendBroadcast(new Intent("pushy.me").setPackage(app.getPackageName()).putExtra("reference", "r1").putExtra("type", 1));
        StandIn.await(() -> !QueuedWork.queued(ObjectBoxJobIntentService.class).isEmpty());
        long before = System.currentTimeMillis();
        QueuedWork.run(ObjectBoxJobIntentService.class);

        List<DeviceEvent> events = store.boxFor(DeviceEvent.class).getAll();
        assertEquals(1, events.size());
        assertEquals(1, events.get(0).getType());
        assertEquals(7, events.get(0).getSource());
        assertTrue(before - events.get(0).getDated().getTime() < 60000);

        UploadReportDataJobIntentService.uploadDeviceEventsData(app);
        QueuedWork.run(UploadReportDataJobIntentService.class);
        assertEquals(1, store.boxFor(DeviceEvent.class).count());
    }
}
