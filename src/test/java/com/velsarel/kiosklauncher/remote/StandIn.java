package com.velsarel.kiosklauncher.remote;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.velsarel.kiosklauncher.bus.AppUpdateEvent;
import com.velsarel.kiosklauncher.bus.InternalEvent;
import com.velsarel.kiosklauncher.receiver.AdminReceiver;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/**
 * Runs the stand-in server (stubs/standin) for one test on the port the app's URL strings name, with its
 * configuration file and store folder in a new temporary folder, and records the InternalEvent types (with their
 * message after a colon) and AppUpdateEvent messages posted meanwhile.
 */
public class StandIn extends TemporaryFolder {
    public final List<String> events = new CopyOnWriteArrayList<>();
    private StandInServer server;

    @Override
    protected void before() throws Throwable {
        super.before();
        // Another test run on this machine may hold the port for a while
        long end = System.currentTimeMillis() + 120000;
        while (server == null) {
            try {
                server = StandInServer.start(8765, new File(getRoot(), "klconfig.json"), new File(getRoot(), "store"));
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        QueuedWork.queue.clear();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void after() {
        server.stop();
        super.after();
    }

    @Subscribe
    public void onInternalEvent(InternalEvent event) {
        events.add(event.Message == null ? event.Type : event.Type + ":" + event.Message);
    }

    @Subscribe
    public void onAppUpdateEvent(AppUpdateEvent event) {
        events.add(event.message);
    }

    public void config(String json) throws IOException {
        Files.write(new File(getRoot(), "klconfig.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Puts a file into the store folder; the server serves it at http://localhost:8765/store/PATH.
     */
    public void store(String path, byte[] data) throws IOException {
        File file = new File(getRoot(), "store/" + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    /**
     * Bodies of the requests taken so far whose path (with query) starts with the given one.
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
     * Waits for the first request to the path while running the main looper, as callbacks arrive there.
     */
    public StandInServer.Received awaitRequest(String path) {
        await(() -> !received(path).isEmpty());
        return received(path).get(0);
    }

    /**
     * The alarm booked for the receiver, or null.
     */
    public static ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver) {
        Context context = RuntimeEnvironment.getApplication();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (alarm.operation != null && receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Fires the alarm as the alarm manager would when it is due.
     */
    public static void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getSystemService(AlarmManager.class)).fireAlarm(alarm);
    }

    /**
     * Makes the app device owner, as provisioning does.
     */
    public static void deviceOwner() {
        Context context = RuntimeEnvironment.getApplication();
        ComponentName admin = new ComponentName(context, AdminReceiver.class);
        ShadowDevicePolicyManager policy = shadowOf(context.getSystemService(DevicePolicyManager.class));
        policy.setActiveAdmin(admin);
        policy.setDeviceOwner(admin);
    }

    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }
}
