package com.velsarel.kiosklauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.velsarel.kiosklauncher.bus.InternalEvent;
import com.velsarel.kiosklauncher.helper.LicenceHelper;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * The unlicensed notice and the local 5-day trial: H8 and the trial window. The licence helpers are
 * instrumented so that their System.currentTimeMillis is the device clock the tests move on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.velsarel.kiosklauncher.helper")
public class LicenceTrialTest {
    @Rule
    public final ProcessReset processReset = new ProcessReset();
    @Rule
    public final StandIn standIn = new StandIn();

    /**
     * Five days is 432,000,000 ms.
     */
    private static final long FIVE_DAYS = Duration.ofDays(5).toMillis();

    private static String text(Snackbar snackbar) {
        return ((TextView) snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    private static long trialStarted() {
        // Reads the stored trial start straight from the activation preferences; 0 means no trial
        // has begun.
        return Device.app().getSharedPreferences(LicenceHelper.ACTIVATION_PREFERENCES, 0).getLong("trialStarted", 0);
    }

    @Test
    public void h8_firstNoticeStartsTheTrialAndLaunchesStopWhenItEnds() throws Exception {
        Device.installApp("com.example.alpha", "Alpha");
        // Alpha is made a visible app so it appears in the drawer and can be tapped.
        Device.prefs().edit().putStringSet("visible_apps", new HashSet<>(Collections.singletonList("com.example.alpha"))).commit();
        KioskActivity home = Home.start();

        assertTrue(home.unlicensedSnackbar.isShown());
        assertEquals(Snackbar.LENGTH_INDEFINITE, home.unlicensedSnackbar.getDuration());
        assertEquals(home.getString(R.string.unlicensed_snackbar), text(home.unlicensedSnackbar));
        // The trial start must be within 1000 ms of now, showing that the first notice starts it.
        assertEquals(ShadowSystem.currentTimeMillis(), trialStarted(), 1000);

        Home.drawerItem(home, "Alpha").performClick();
        // During the trial, tapping a drawer item starts that app.
        assertEquals("com.example.alpha", Home.nextStarted(home).getComponent().getPackageName());

        // Moving five days on from roughly the trial start passes the end, so the same tap starts
        // nothing and shows the licensed-feature toast.
        ShadowSystemClock.advanceBy(Duration.ofMillis(FIVE_DAYS));
        Home.drawerItem(home, "Alpha").performClick();
        assertNull(Home.nextStarted(home));
        assertEquals(home.getString(R.string.licensedfeature) + " (App Launch)", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The trial runs for exactly 5 days from the first notice; neither a later start nor a registration key renews
     * or passes it.
     */
    @Test
    public void trialWindow() throws Exception {
        KioskActivity first = Home.start();
        LicenceHelper licence = LicenceHelper.getInstance();
        // end is the first refused instant.
        long end = trialStarted() + FIVE_DAYS;

        // With trial start T and current time N, advancing by T + 5 days - 1 - N leaves the clock
        // 1 ms before end, where launches are still allowed.
        ShadowSystemClock.advanceBy(Duration.ofMillis(end - 1 - ShadowSystem.currentTimeMillis()));
        assertTrue(licence.canLaunchApps(first, false, "test"));
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        // One more millisecond reaches end exactly, and launches are refused from then on.
        assertFalse(licence.canLaunchApps(first, false, "test"));

        first.finish();
        KioskActivity again = (KioskActivity) StartApp.start(new Intent(Device.app(), KioskActivity.class)).get();
        assertEquals(again.getString(R.string.unlicensed_snackbar_trial_finished), text(again.unlicensedSnackbar));
        // Starting the home screen again leaves trialStarted unchanged, so the trial is not
        // renewed.
        assertEquals(end, trialStarted() + FIVE_DAYS);

        Device.app().sendBroadcast(new Intent(KioskActivity.INTENT_SET_REGISTRATION_KEY).putExtra("registration_key", "ANY-KEY"),
                KioskActivity.PERMISSION_SET_CONFIGURATION);
        Device.await(() -> standIn.events.contains(InternalEvent.TYPE_REMOTE_REGISTRATION_FAIL));
        assertFalse(licence.canLaunchApps(again, false, "test"));
        // A failed registration leaves the device unlicensed, and launches stay refused.
        assertTrue(licence.isUnlicensed(false, null, null));
    }
}
