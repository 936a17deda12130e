/*
 * Pushes locally stored device events to a table storage service and deletes them from ObjectBox
 * once the table has them. It reads every DeviceEvent and stamps each with the device UID as
 * partition key. It then inserts them one by one through a CloudTable built from a stored SAS URI
 * and collects the successful inserts for one bulk removal at the end. A conflict response counts
 * as already uploaded and deletes that event at once. Any other failure for an event leaves it in
 * the box for a later run.
 */
package com.velsarel.kiosklauncher.service;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.SafeJobIntentService;

import com.microsoft.azure.storage.table.CloudTable;
import com.microsoft.azure.storage.table.TableOperation;
import com.microsoft.azure.storage.table.TableServiceException;
import com.velsarel.kiosklauncher.KioskLauncher;
import com.velsarel.kiosklauncher.azure.model.DeviceEvent;
import com.velsarel.kiosklauncher.helper.PreferencesHelper;

import io.objectbox.Box;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class UploadReportDataJobIntentService extends SafeJobIntentService {
    static final int JOB_ID = 7000;

    private static String ACTION_DEVICE_EVENTS_UPLOAD = "ACTION_DEVICE_EVENTS_UPLOAD";

    public static void uploadDeviceEventsData(Context context) {
        Intent intent = new Intent(context, UploadReportDataJobIntentService.class);
        intent.setAction(ACTION_DEVICE_EVENTS_UPLOAD);
        enqueueWork (context, UploadReportDataJobIntentService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        if (intent.getAction().equals(ACTION_DEVICE_EVENTS_UPLOAD)) {
            eventUpload();
        }
    }

    private void eventUpload() {
        try {
            String partitionKey = PreferencesHelper.getInstance().getDeviceUID();
            String deviceEventSasUri = PreferencesHelper.getInstance().getDeviceEventSAS();
            // If the stored URI is missing or malformed, the outer catch logs the error and
            // nothing is uploaded or removed.
            CloudTable table = new CloudTable(new URI(deviceEventSasUri));

            Box<DeviceEvent> box = KioskLauncher.getInstance().getBoxStore().boxFor(DeviceEvent.class);
            // Loads every stored event into memory at once, so all pending events are tried in a
            // single run.
            List<DeviceEvent> deviceEvents = box.getAll();
            List<DeviceEvent> uploadedDeviceEvents = new ArrayList<>();

            for (DeviceEvent deviceEvent : deviceEvents) {
                try {
                    // Each event's UUID key is unique within this partition, so resending an event
                    // that is already stored returns a conflict.
                    deviceEvent.setPartitionKey(partitionKey);
                    table.execute(TableOperation.insert(deviceEvent));
                    uploadedDeviceEvents.add(deviceEvent);
                } catch (TableServiceException tsE) {
                    // If the error is a conflict mark the event done. Conflict == already uploaded.
                    if (tsE.getHttpStatusCode() == HttpURLConnection.HTTP_CONFLICT)
                        box.remove(deviceEvent);
                } catch (Exception e) {
                    Timber.d(e);
                }
            }

            // Removal waits until the end. If the run stops before this line, the inserted events
            // stay in the box, and a later run sees them as conflicts and deletes them then.
            box.remove(uploadedDeviceEvents);

        } catch( Exception e ) {
            Timber.d(e);
        }
    }
}
