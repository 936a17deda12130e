package com.velsarel.kiosklauncher;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.table.TableQuery;
import com.velsarel.kiosklauncher.azure.model.DeviceEvent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.rules.ExternalResource;

/**
 * Runs the Azure Storage stand-in (stubs/azure/azurite.js) for one test, and reads back what the app stored there
 * through the storage library, as the emulator's development account.
 */
public class Azurite extends ExternalResource {
    /** The device-event table with a SAS that may insert and read, as the management server hands it to a device. */
    public static final String DEVICE_EVENT_SAS = "http://127.0.0.1:10002/devstoreaccount1/deviceevents?sv=2025-07-05"
            + "&tn=deviceevents&st=2020-01-01T00%3A00%3A00Z&se=2099-01-01T00%3A00%3A00Z&sp=raud"
            + "&sig=E7cvz3NUil6LfCdfVi4YCaG2FhGlQJ%2FCzbp90YBCE9o%3D";

    private Process process;

    @Override
    protected void before() throws Throwable {
        process = start();
    }

    @Override
    protected void after() {
        stop(process);
    }

    /**
     * Starts the stand-in and waits until its containers and table exist. Another test run on this machine may hold
     * its ports for a while.
     */
    public static Process start() throws Exception {
        for (long end = System.currentTimeMillis() + 120000; ; Thread.sleep(500)) {
            Process process = new ProcessBuilder("node", "stubs/azure/azurite.js").redirectErrorStream(true).start();
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            for (String line = out.readLine(); line != null; line = out.readLine()) {
                if (line.equals("Azurite ready")) {
                    return process;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("Azurite did not start");
            }
        }
    }

    public static void stop(Process process) {
        process.destroy();
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String blob(String container, String name) throws Exception {
        return CloudStorageAccount.getDevelopmentStorageAccount().createCloudBlobClient()
                .getContainerReference(container).getBlockBlobReference(name).downloadText();
    }

    /** The rows of the device-event table. */
    public static List<DeviceEvent> events() throws Exception {
        List<DeviceEvent> events = new ArrayList<>();
        CloudStorageAccount.getDevelopmentStorageAccount().createCloudTableClient().getTableReference("deviceevents")
                .execute(TableQuery.from(DeviceEvent.class)).forEach(events::add);
        return events;
    }
}
