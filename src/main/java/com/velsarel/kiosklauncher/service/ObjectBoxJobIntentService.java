/*
 * Queues log lines and device events as background jobs, then stores them in ObjectBox on the
 * worker thread. The static log and logEvent helpers pack values into intent extras under an
 * action, and onHandleWork dispatches on that action. For a log entry it stores the row and trims
 * the table once it passes 2000 rows. When an upload is due it rebuilds a text log from up to 2000
 * of the newest rows plus a device line and hands it to uploadLog, which writes a blob and can
 * post a success or failure event. The static logLineCountSinceUpload counter is shared by every
 * job in the process and decides when the next upload is due.
 */
package com.velsarel.kiosklauncher.service;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.SafeJobIntentService;

import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.velsarel.kiosklauncher.KioskLauncher;
import com.velsarel.kiosklauncher.R;
import com.velsarel.kiosklauncher.azure.model.DeviceEvent;
import com.velsarel.kiosklauncher.bus.InternalEvent;
import com.velsarel.kiosklauncher.helper.PreferencesHelper;
import com.velsarel.kiosklauncher.model.LogEntry;
import com.velsarel.kiosklauncher.model.LogEntry_;

import io.objectbox.Box;
import io.objectbox.query.Query;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

/**
 * Job service that stores log entries and device events in ObjectBox and uploads the most recent
 * window of log entries as one text blob.
 */
public class ObjectBoxJobIntentService extends SafeJobIntentService {

    // Actions
    public static String ACTION_LOG_EVENT = "ACTION_LOG_EVENT";
    public static String ACTION_LOG_ENTRY = "ACTION_LOG_ENTRY";

    /**
     * Both enqueue helpers use this ID, so log and event work go to one queue and are handled one
     * at a time in order.
     */
    static final int JOB_ID = 5000;
    /**
     * Holds the row count at the last upload, or 0 after a prune. It lives only in memory, so a
     * new process starts at 0 and its first entry triggers an upload once more than 50 rows are
     * stored.
     */
    static int logLineCountSinceUpload = 0;

    /**
     * Stores a DeviceEvent of the given type and source, dated now, under a new unique row key.
     */
    public static void logEvent(Context context, int eventID, int source) {
        Intent intent = new Intent(context, ObjectBoxJobIntentService.class);
        intent.putExtra("type", eventID);
        intent.putExtra("source", source);
        intent.putExtra("dated", new Date().getTime());
        intent.setAction(ACTION_LOG_EVENT);

        enqueueWork(context, ObjectBoxJobIntentService.class, JOB_ID, intent);
    }

    /**
     * Nothing is queued when logging is disabled, unless forceUpload is set. Only the entry's
     * timestamp, as epoch milliseconds, and its message travel in the intent.
     */
    public static void log(Context context, LogEntry logentry, boolean forceUpload) {
        if (!PreferencesHelper.getInstance().loggingEnabled() && !forceUpload)
            return;

        Intent intent = new Intent(context, ObjectBoxJobIntentService.class);
        intent.putExtra("logged", logentry.logged.getTime());
        intent.putExtra("message", logentry.message);
        intent.putExtra("forceupload", forceUpload);
        intent.setAction(ACTION_LOG_ENTRY);

        enqueueWork(context, ObjectBoxJobIntentService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        if (ACTION_LOG_ENTRY.equals(intent.getAction())) {
            try {
                boolean rollingLog = false;
                boolean forceUpload = intent.getBooleanExtra("forceupload", false);
                Box<LogEntry> logBox = KioskLauncher.getInstance().getBoxStore().boxFor(LogEntry.class);
                // Id 0 makes ObjectBox assign a new id, so ids grow in insertion order. The prune
                // and upload queries rely on that order to find the oldest and the newest rows.
                logBox.put(new LogEntry(0, new Date(intent.getLongExtra("logged", 0)), intent.getStringExtra("message")));

                // The count is taken after the put, so it includes the new entry. With
                // logLineCountSinceUpload at 100, the entry that brings the count to 151 is the
                // first to trigger an upload.
                long logCount = logBox.count();

                // Upload when forced or when more than 50 lines were added since the last upload
                boolean uploadLog = forceUpload || logCount > logLineCountSinceUpload + 50;

                // Prune log if bigger than 2000
                if (logCount > 2000) {
                    // Marks this run as a prune, which makes uploadLog write to a dated blob
                    // instead of current.log.
                    rollingLog = true;
                    Query<LogEntry> unsentLogQuery = logBox.query().order(LogEntry_.id).build();
                    // Prune the oldest entries down to 1500, in batches of at most 250
                    long toPrune = logCount - 1500;
                    List<LogEntry> entries;
                    // Each pass reads the oldest remaining rows from offset 0, because the
                    // previous batch is already gone. For example, 2001 rows give toPrune 501,
                    // removed as 250, 250 and 1. The empty check ends the loop if rows run out
                    // early.
                    while (toPrune > 0) {
                        entries = unsentLogQuery.find(0, Math.min(250, toPrune));
                        if (entries.isEmpty())
                            break;

                        logBox.remove(entries);

                        toPrune -= entries.size();
                    }
                    unsentLogQuery.close();
                    // Resetting to 0 makes the next entry trigger an upload, because about 1500
                    // rows remain. If this run uploads, the counter is set again below.
                    logLineCountSinceUpload = 0;
                    // Recounts so that the value saved as logLineCountSinceUpload reflects the
                    // pruned table.
                    logCount = logBox.count();
                }

                if (uploadLog) {
                    Query<LogEntry> unsentLogQuery = logBox.query().orderDesc(LogEntry_.id).build();
                    // Takes the newest 2000 rows in descending id order. The loop below walks the
                    // list backwards, so the text reads oldest first.
                    List<LogEntry> entries = unsentLogQuery.find(0, 2000);
                    unsentLogQuery.close();

                    StringBuilder fullLog = new StringBuilder();

                    for (int i = entries.size()-1; i >=0; i--) {
                        LogEntry entry = entries.get(i);
                        fullLog.append(entry.logged.toString())
                                .append(" | ")
                                .append(entry.message)
                                .append(System.lineSeparator());
                    }

                    // Adds a trailing line with the device manufacturer, model, OS release and a
                    // fixed app version label.
                    fullLog.append(Build.MANUFACTURER)
                            .append(" | ")
                            .append(Build.MODEL)
                            .append(" | ")
                            .append(Build.VERSION.RELEASE)
                            .append(" | ")
                            .append("1.6.7 (Build 194)")
                            .append(System.lineSeparator());

                    // The count is saved before the upload is attempted. A failed upload therefore
                    // waits for another 50 entries before retrying, unless it is forced.
                    logLineCountSinceUpload = (int) logCount;

                    // forceUpload doubles as showStatus, so only forced uploads report their
                    // outcome on the EventBus. rollingLog selects the dated blob name.
                    uploadLog(fullLog.toString(), forceUpload, rollingLog);
                }

            } catch (Exception e) {
            }
        } else if (ACTION_LOG_EVENT.equals(intent.getAction())) {
            try {
                Box<DeviceEvent> eventBox = KioskLauncher.getInstance().getBoxStore().boxFor(DeviceEvent.class);
                // A random UUID serves as the event's unique key. A missing "dated" extra falls
                // back to epoch 0.
                eventBox.put(new DeviceEvent(intent.getIntExtra("type", 0), intent.getIntExtra("source", 0),
                        UUID.randomUUID().toString(), new Date(intent.getLongExtra("dated", 0))));
            } catch (Exception e) {
                Log.d(ObjectBoxJobIntentService.class.getSimpleName(), "Failed to store device event", e);
            }
        }
    }

    /**
     * The blob name is the device UID folder plus current.log, which each upload overwrites. When
     * dateStamp is set, the file is named dd-MM-yyyy instead, so all pruning runs on one day write
     * to the same blob. The container URL comes from a string resource.
     */
    private void uploadLog(String fullLog, boolean showStatus, boolean dateStamp) {
        try {
            CloudBlobContainer container = new CloudBlobContainer(
                    new URI(getString(R.string.LOG_STORAGE_URL)));

            String blobName = PreferencesHelper.getInstance().getDeviceUID() + "/" + "current.log";

            if (dateStamp) {
                String filename = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date());
                blobName = PreferencesHelper.getInstance().getDeviceUID() + "/" + filename + ".log";
            }

            CloudBlockBlob blob = container.getBlockBlobReference(blobName);
            blob.getProperties().setContentType("application/text");
            blob.uploadText(fullLog);

            // The success event carries the device UID plus ".log", not the blob path actually
            // written.
            if (showStatus)
                EventBus.getDefault().post(new InternalEvent("TYPE_LOG_UPLOAD_SUCCESS", PreferencesHelper.getInstance().getDeviceUID() + ".log"));

        } catch (Exception e) {
            Log.d(ObjectBoxJobIntentService.class.getSimpleName(), "Failed to upload log", e);

            if (showStatus)
                EventBus.getDefault().post(new InternalEvent("TYPE_LOG_UPLOAD_FAIL"));
        }
    }
}
