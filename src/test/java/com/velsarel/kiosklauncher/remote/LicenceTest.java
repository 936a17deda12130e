/*
 * Checks licence activation against a server that refuses it. activateLicenceSimple posts to
 * /Licence/ActivateType, and the test waits for six such requests. The refusal must then appear
 * both as a toast and as a failure event, while the stored licence stays unactivated with an empty
 * key.
 */
package com.velsarel.kiosklauncher.remote;

import static com.velsarel.kiosklauncher.Device.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velsarel.kiosklauncher.KioskActivity;
import com.velsarel.kiosklauncher.ProcessReset;
import com.velsarel.kiosklauncher.QueuedWork;
import com.velsarel.kiosklauncher.StandIn;
import com.velsarel.kiosklauncher.azure.RemoteCommunication;
import com.velsarel.kiosklauncher.helper.LicenceHelper;
import com.velsarel.kiosklauncher.helper.PreferencesHelper;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWork.class)
public class LicenceTest {
    /**
     * The refusal text the server returns; it must reach both the toast and the failure event
     * unchanged.
     */
    private static final String REFUSED = "This server does not activate or deactivate licences.";

    @Rule
    public final ProcessReset processReset = new ProcessReset();
    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void refusedActivationIsRetriedAndShownAndLeavesTheLicenceUnactivated() throws Exception {
        // Builds the home screen first, as it would be running when activation starts.
        Robolectric.buildActivity(KioskActivity.class).setup();

        // As the home screen and provisioning start it for a licence key they were given
        RemoteCommunication.activateLicenceSimple("LIC-1", true, 1);

        // The test waits until six activation requests have arrived: the first attempt and its
        // retries.
        await(() -> standIn.received("/Licence/ActivateType").size() == 6);
        JSONObject body = new JSONObject(standIn.received("/Licence/ActivateType").get(0).body);
        // Only the first request's body is checked; it carries the type, the key and the device
        // UID.
        assertEquals(4, body.getInt("type"));
        assertEquals("LIC-1", body.getString("licenceKey"));
        assertEquals(PreferencesHelper.getInstance().getDeviceUID(), body.getString("androidID"));
        await(() -> ShadowToast.showedToast(REFUSED));
        assertTrue(standIn.events.contains("TYPE_LICENCE_ACTIVATION_FAIL:" + REFUSED));
        assertFalse(LicenceHelper.getInstance().isActivated());
        // An empty key shows that the refused key was not stored.
        assertEquals("", LicenceHelper.getInstance().getLicenceKey());
    }
}
