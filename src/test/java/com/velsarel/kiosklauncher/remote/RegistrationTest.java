/*
 * Covers device registration with the server. The three paths are a registration key sent by
 * broadcast to the home screen, a key given in the provisioning admin extras, and the FCM token
 * sent when a registered device's home screen starts. The server refuses registration here. The
 * first two tests therefore check that the key is kept, that nothing reserved for registered
 * devices follows, and that a provisioning key is sent again at the next heartbeat.
 */
package com.velsarel.kiosklauncher.remote;

import static com.velsarel.kiosklauncher.Device.app;
import static com.velsarel.kiosklauncher.Device.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.PersistableBundle;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.velsarel.kiosklauncher.KioskActivity;
import com.velsarel.kiosklauncher.ProcessReset;
import com.velsarel.kiosklauncher.QueuedWork;
import com.velsarel.kiosklauncher.R;
import com.velsarel.kiosklauncher.StandIn;
import com.velsarel.kiosklauncher.bus.InternalEvent;
import com.velsarel.kiosklauncher.helper.PreferencesHelper;
import com.velsarel.kiosklauncher.service.AutomaticConfigPollingIntentService;
import com.velsarel.kiosklauncher.service.PollingJobIntentService;
import com.velsarel.kiosklauncher.util.PostProvisioningTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWork.class)
public class RegistrationTest {
    @Rule
    public final ProcessReset processReset = new ProcessReset();
    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void registrationKeyBroadcastIsRefusedAndTheUserIsTold() {
        PreferencesHelper prefs = PreferencesHelper.getInstance();
        // The home screen must be running to receive the key broadcast.
        KioskActivity home = Robolectric.buildActivity(KioskActivity.class).setup().get();

        // Only receivers holding PERMISSION_SET_CONFIGURATION get this broadcast.
        home.sendBroadcast(new Intent(KioskActivity.INTENT_SET_REGISTRATION_KEY).putExtra("registration_key", "REG-KEY-1"),
                KioskActivity.PERMISSION_SET_CONFIGURATION);
        ShadowLooper.idleMainLooper();

        StandInServer.Received register = standIn.awaitRequest("/klr/RegisterDevice");
        assertTrue(register.body.contains("\"registrationkey\":\"REG-KEY-1\""));
        assertTrue(register.body.contains("\"identifier\":\"" + prefs.getDeviceUID() + "\""));
        await(() -> ShadowToast.showedToast(home.getString(R.string.failed_to_register_device)));
        assertFalse(prefs.isRemotelyRegistered());
        // A refused registration leaves no subscription key, and neither a config poll nor a token
        // registration follows.
        assertEquals("", prefs.getSubscriptionKey());
        // The key stays stored even though it was refused.
        assertEquals("REG-KEY-1", prefs.getProvisioningRegistrationKey());
        assertTrue(QueuedWork.queued(AutomaticConfigPollingIntentService.class).isEmpty());
        assertTrue(standIn.received("/klr/RegisterFCMToken").isEmpty());
    }

    @Test
    public void refusedProvisioningKeyIsKeptAndRetriedAtTheNextHeartbeat() throws Exception {
        // WorkManager is initialized by hand for the test, with the app's package as the process
        // name.
        WorkManager.initialize(app(), new Configuration.Builder().setDefaultProcessName(app().getPackageName()).build());
        PersistableBundle extras = new PersistableBundle();
        extras.putString("registration_key", "PROV-KEY-1");

        // The key travels in the provisioning admin extras bundle, as a provisioning intent
        // carries it.
        new PostProvisioningTask(app()).performPostProvisioningOperations(
                new Intent().putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras));

        // Provisioning sends both a heartbeat and a registration request carrying the provisioning
        // key.
        standIn.awaitRequest("/heartbeat");
        assertTrue(standIn.awaitRequest("/klr/RegisterDevice").body.contains("\"registrationkey\":\"PROV-KEY-1\""));
        await(() -> standIn.events.contains(InternalEvent.TYPE_REMOTE_REGISTRATION_FAIL_PROVISIONING));
        assertFalse(PreferencesHelper.getInstance().isRemotelyRegistered());
        assertEquals("PROV-KEY-1", PreferencesHelper.getInstance().getProvisioningRegistrationKey());

        // The next heartbeat finds the kept key and sends a second registration request.
        PollingJobIntentService.startPoll(app(), new Intent(app(), PollingJobIntentService.class));
        QueuedWork.run(PollingJobIntentService.class);
        await(() -> standIn.received("/klr/RegisterDevice").size() == 2);
    }

    @Test
    public void registeredDeviceSendsItsFcmTokenWhenTheHomeScreenStarts() throws Exception {
        // Set before the activity starts, so the token is already there when the app asks for it.
        hostHasFcmToken("fcm-token-1");
        StandIn.registered();

        Robolectric.buildActivity(KioskActivity.class).setup();

        StandInServer.Received token = standIn.awaitRequest("/klr/RegisterFCMToken");
        // Sent with the subscription key that StandIn.registered stored.
        assertEquals("sub-1", token.subscriptionKey);
        assertTrue(token.body.contains("\"token\":\"fcm-token-1\""));
        // Waits until the app records that the token was sent.
        await(PreferencesHelper.getInstance()::sentFCMTokenToServer);
    }

    /**
     * The device already holds an FCM token, kept in Firebase's own token store once fetched; Firebase's servers
     * are out of reach here.
     */
    static void hostHasFcmToken(String token) throws Exception {
        // Called first so the static token store exists before it is read.
        FirebaseMessaging.getInstance();
        // The store field and saveToken are not public, so both are reached by reflection.
        Field field = FirebaseMessaging.class.getDeclaredField("store");
        field.setAccessible(true);
        Object store = field.get(null);
        Method save = store.getClass().getDeclaredMethod("saveToken", String.class, String.class, String.class, String.class);
        save.setAccessible(true);
        save.invoke(store, "", "123456789012", token, "194");
    }
}
