/*
 * Exercises the ObjectBox log and event jobs along three paths. Timber lines are queued into
 * ObjectBoxJobIntentService and pruned. A forced log upload writes the stored lines to Azurite.
 * Device events, recorded from a Pushy broadcast or from logEvent, are uploaded by
 * UploadReportDataJobIntentService. Every assertion on stored rows sits behind a null check on the
 * store, and emptyStore clears both boxes before each test so earlier rows cannot change the
 * counts.
 */
package com.velsarel.kiosklauncher.remote;

import static com.velsarel.kiosklauncher.Device.app;
import static com.velsarel.kiosklauncher.Device.await;
import static com.velsarel.kiosklauncher.Device.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.velsarel.kiosklauncher.Azurite;
import com.velsarel.kiosklauncher.KioskLauncher;
import com.velsarel.kiosklauncher.ProcessReset;
import com.velsarel.kiosklauncher.QueuedWork;
import com.velsarel.kiosklauncher.StandIn;
import com.velsarel.kiosklauncher.azure.model.DeviceEvent;
import com.velsarel.kiosklauncher.bus.InternalEvent;
import com.velsarel.kiosklauncher.helper.PreferencesHelper;
import com.velsarel.kiosklauncher.model.LogEntry;
import com.velsarel.kiosklauncher.model.LogEntry_;
import com.velsarel.kiosklauncher.service.ObjectBoxJobIntentService;
import com.velsarel.kiosklauncher.service.UploadReportDataJobIntentService;

import io.objectbox.Box;
import io.objectbox.BoxStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import timber.log.Timber;

/**
 * The log and event jobs keep their lines and events in the ObjectBox store. ObjectBox's native library exists for
 * x86-64 Linux only (objectbox-linux); on Arm Linux KioskLauncher catches the failure and runs without the store, as
 * the app then does on such a machine. No test is skipped for the machine: where the store is open these tests check
 * what is stored, pruned and uploaded to the Azure Storage stand-in; where the app runs without it, that each job is
 * handed its work and runs to its end without throwing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWork.class)
public class LogTest {
    @Rule
    public final ProcessReset processReset = new ProcessReset();
    @Rule
    public final StandIn standIn = new StandIn();
    @Rule
    public final Azurite azurite = new Azurite();

    /**
     * Null when KioskLauncher could not open the store; every use below checks for that.
     */
    private final BoxStore store = ((KioskLauncher) app()).getBoxStore();

    @Before
    public void emptyStore() {
        if (store != null) {
            // Both boxes are emptied because the counts asserted below assume that no rows are
            // left from an earlier test.
            store.boxFor(LogEntry.class).removeAll();
            store.boxFor(DeviceEvent.class).removeAll();
        }
    }

    @Test
    public void loggedLinesAreStoredAndPruned() throws Exception {
        // Runs work already posted to the main looper so it does not run in the middle of the
        // test.
        ShadowLooper.idleMainLooper();
        Box<LogEntry> box = store == null ? null : store.boxFor(LogEntry.class);
        if (box != null) {
            List<LogEntry> old = new ArrayList<>();
            // 2000 old lines stamped 0 to 1999 ms. With the new line there are 2001, and keeping
            // the newest 1500 drops old 0 to old 500, so the first one kept is old 501.
            for (int i = 0; i < 2000; i++) {
                old.add(new LogEntry(0, new Date(i), "old " + i));
            }
            box.put(old);
        }

        // As after an upload at 2000 lines, so that this line is stored without an upload
        ProcessReset.setStatic(ObjectBoxJobIntentService.class, "logLineCountSinceUpload", 2000);

        // Enables logging before the trees are planted, so the line below is logged.
        prefs().edit().putBoolean("enable_logging", true).apply();
        ((KioskLauncher) app()).plantLoggingTrees();
        Timber.tag("Remote").i("Heartbeat sent");
        // Removes the trees so later Timber calls in the process queue no more work.
        Timber.uprootAll();
        // One logged line gives exactly one queued job.
        assertEquals(1, QueuedWork.queued(ObjectBoxJobIntentService.class).size());
        QueuedWork.run(ObjectBoxJobIntentService.class);

        if (box != null) {
            List<LogEntry> kept = box.query().order(LogEntry_.id).build().find();
            assertEquals(1500, kept.size());
            assertEquals("old 501", kept.get(0).message);
            // The new line is stored with its priority letter and tag ahead of the message.
            assertEquals("I/Remote: Heartbeat sent", kept.get(1499).message);
            // After this job the counter starts again from 0.
            assertEquals(0, ProcessReset.getStatic(ObjectBoxJobIntentService.class, "logLineCountSinceUpload"));
        }
    }

    @Test
    public void forcedUploadStoresTheLogLines() throws Exception {
        if (store != null) {
            // A line already stored, so the upload must contain it ahead of the forced one.
            store.boxFor(LogEntry.class).put(new LogEntry(0, new Date(0), "I/Remote: Heartbeat sent"));
        }

        // true forces the upload; the entry itself is stored first, which makes it the second
        // line.
        ObjectBoxJobIntentService.log(app(), new LogEntry(0, new Date(1000), "Forced log upload"), true);
        QueuedWork.run(ObjectBoxJobIntentService.class);

        if (store != null) {
            String uid = PreferencesHelper.getInstance().getDeviceUID();
            assertTrue(standIn.events.contains(InternalEvent.TYPE_LOG_UPLOAD_SUCCESS + ":" + uid + ".log"));
            // Three lines in all; only the first two are checked here.
            String[] lines = Azurite.blob("1-applogs", uid + "/current.log").split(System.lineSeparator());
            assertEquals(new Date(0) + " | I/Remote: Heartbeat sent", lines[0]);
            assertEquals(new Date(1000) + " | Forced log upload", lines[1]);
            assertEquals(3, lines.length);
        }
    }

    @Test
    public void deviceEventsAreStoredAndUploaded() throws Exception {
        // A Pushy broadcast of type 1, which the app records as a device event with source 7.
        app().sendBroadcast(new Intent("pushy.me").setPackage(app().getPackageName()).putExtra("reference", "r1").putExtra("type", 1));
        await(() -> !QueuedWork.queued(ObjectBoxJobIntentService.class).isEmpty());
        // Taken after the broadcast; the stored date may be at most a minute earlier than this.
        long before = System.currentTimeMillis();
        QueuedWork.run(ObjectBoxJobIntentService.class);

        Box<DeviceEvent> box = store == null ? null : store.boxFor(DeviceEvent.class);
        if (box != null) {
            List<DeviceEvent> events = box.getAll();
            assertEquals(1, events.size());
            assertEquals(1, events.get(0).getType());
            assertEquals(7, events.get(0).getSource());
            assertTrue(before - events.get(0).getDated().getTime() < 60000);
        }

        // A second event, type 8 and source 5, queued as ObjectBox work alongside the upload.
        ObjectBoxJobIntentService.logEvent(app(), 8, 5);
        // The upload job reads its SAS from remote_prefs; commit writes it before the upload is
        // queued.
        app().getSharedPreferences("remote_prefs", 0).edit().putString("device_event_sas_pref", Azurite.DEVICE_EVENT_SAS).commit();
        UploadReportDataJobIntentService.uploadDeviceEventsData(app());
        assertEquals(1, QueuedWork.queued(UploadReportDataJobIntentService.class).size());
        // The ObjectBox work runs first, so the second event is stored before the upload reads the
        // box.
        QueuedWork.run(ObjectBoxJobIntentService.class, UploadReportDataJobIntentService.class);
        if (box != null) {
            // Uploaded events are removed from the box.
            assertEquals(0, box.count());
            List<DeviceEvent> uploaded = Azurite.events();
            assertEquals(2, uploaded.size());
            for (DeviceEvent event : uploaded) {
                assertEquals(PreferencesHelper.getInstance().getDeviceUID(), event.getPartitionKey());
            }
            // Compared as sets because the table may return the two events in either order.
            assertEquals(new HashSet<>(Arrays.asList(1, 8)), new HashSet<>(Arrays.asList(uploaded.get(0).getType(), uploaded.get(1).getType())));

            // Uploaded before, but still stored: the table answers 409 and the event is dropped
            DeviceEvent again = uploaded.get(0);
            // Same row key and date as an uploaded event, so the table already holds this row.
            box.put(new DeviceEvent(again.getType(), again.getSource(), again.getRowKey(), again.getDated()));
            UploadReportDataJobIntentService.uploadDeviceEventsData(app());
            QueuedWork.run(UploadReportDataJobIntentService.class);
            assertEquals(0, box.count());
            // The duplicate leaves the box, yet adds no row to the table.
            assertEquals(2, Azurite.events().size());
        }
    }
}
