package com.velsarel.kiosklauncher;

import android.os.Handler;
import android.os.Looper;

import com.velsarel.kiosklauncher.azure.retrofit.KLRClient;
import com.velsarel.kiosklauncher.azure.retrofit.KLicenceClient;
import com.velsarel.kiosklauncher.helper.PreferencesHelper;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.rules.TemporaryFolder;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import standin.StandInServer;

/**
 * Runs the stand-in server (stubs/standin) for one test, with its configuration file and store folder in a new
 * temporary folder, and records the events posted meanwhile (PostedEvents).
 */
public class StandIn extends PostedEvents {
    private final TemporaryFolder folder = new TemporaryFolder();
    private StandInServer server;

    @Override
    protected void before() throws Throwable {
        folder.create();
        server = start(new File(folder.getRoot(), "klconfig.json"), new File(folder.getRoot(), "store"));
        QueuedWork.queue.clear();
        super.before();
    }

    @Override
    protected void after() {
        server.stop();
        folder.delete();
    }

    /**
     * Starts the stand-in server on the port the app's URL strings name. On a device Retrofit hands its answers to
     * the main thread, on the JVM to OkHttp's threads: to emulate the device, the app's API clients are rebuilt here
     * to answer on the main thread, where Device.await and the looper's idling run them.
     */
    public static StandInServer start(File configFile, File storeFolder) throws Exception {
        KioskLauncher app = KioskLauncher.getInstance();
        KioskLauncher.klrClient = client(app.getString(R.string.azure_management_webapi)).create(KLRClient.class);
        KioskLauncher.kLicenceClient = client(app.getString(R.string.azure_webapi)).create(KLicenceClient.class);
        // Another test run on this machine may hold the port for a while
        for (long end = System.currentTimeMillis() + 120000; ; Thread.sleep(200)) {
            try {
                return StandInServer.start(8765, configFile, storeFolder);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    /**
     * The device is registered with the management server, as an accepted registration leaves it. The stand-in
     * refuses every registration, so a test that needs a registered device sets it with this call.
     */
    public static void registered() {
        PreferencesHelper.getInstance().setSubscriptionKey("sub-1");
        PreferencesHelper.getInstance().setRegistrationKey("REG-KEY-1");
        PreferencesHelper.getInstance().setRemotelyRegistered(true);
    }

    private static Retrofit client(String baseUrl) {
        Handler main = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(main::post)
                .build();
    }

    public void config(String json) throws IOException {
        Files.write(new File(folder.getRoot(), "klconfig.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Puts a file into the store folder; the server serves it at http://localhost:8765/store/PATH.
     */
    public void store(String path, String data) throws IOException {
        store(path, data.getBytes(StandardCharsets.UTF_8));
    }

    public void store(String path, byte[] data) throws IOException {
        File file = new File(folder.getRoot(), "store/" + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    /**
     * Every request taken so far, oldest first.
     */
    public List<StandInServer.Received> received() {
        return server.received();
    }

    /**
     * Requests taken so far whose path (with query) starts with the given one.
     */
    public List<StandInServer.Received> received(String path) {
        List<StandInServer.Received> found = new ArrayList<>();
        for (StandInServer.Received request : server.received()) {
            if (request.path.startsWith(path)) {
                found.add(request);
            }
        }
        return found;
    }

    /**
     * Waits for the first request to the path while running the main looper.
     */
    public StandInServer.Received awaitRequest(String path) {
        Device.await(() -> !received(path).isEmpty());
        return received(path).get(0);
    }
}
