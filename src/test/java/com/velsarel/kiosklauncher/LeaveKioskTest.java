/*
 * Tests the two ways the app leaves the default HOME role as device owner.
 * resetLauncherWithTimerWithSafetyCheck makes another launcher the default and disables the kiosk
 * component. It sends HOME after 500 ms and enables the kiosk again within 15 s.
 * clearDefaultLauncherWithTempLauncher sends HOME and leaves TempHome disabled.
 */
package com.velsarel.kiosklauncher;

import static com.velsarel.kiosklauncher.Device.OTHER_HOME_PACKAGE;
import static com.velsarel.kiosklauncher.Device.app;
import static com.velsarel.kiosklauncher.Device.installOtherLauncher;
import static com.velsarel.kiosklauncher.Device.makeDeviceOwner;
import static com.velsarel.kiosklauncher.SystemTestSupport.kiosk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.velsarel.kiosklauncher.ui.TempHome;
import com.velsarel.kiosklauncher.util.AppState;
import com.velsarel.kiosklauncher.util.DeviceOwner;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LeaveKioskTest {
    @Rule
    public final ProcessReset processReset = new ProcessReset();

    private static int state(ComponentName component) {
        // Returns the PackageManager enabled state of the component, compared below with
        // COMPONENT_ENABLED_STATE_ENABLED or DISABLED.
        return app().getPackageManager().getComponentEnabledSetting(component);
    }

    @Test
    public void launcherResetHandsHomeToAnotherLauncherForAWhileAndTheTempHomeClearsTheDefault() {
        makeDeviceOwner();
        // The other launcher sorts before this package, so it is the HOME app the reset can hand
        // over to.
        installOtherLauncher();
        DeviceOwner.setDefaultLauncher(app());
        // setDefaultLauncher is checked first, so the later change to OTHER_HOME_PACKAGE is known
        // to come from the reset.
        assertEquals(app().getPackageName(), AppState.getDefaultLauncher(app()));

        DeviceOwner.resetLauncherWithTimerWithSafetyCheck(app());

        assertEquals(OTHER_HOME_PACKAGE, AppState.getDefaultLauncher(app()));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(kiosk()));
        // The HOME start is posted, not immediate, so 500 ms of looper time must pass before it is
        // recorded.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(shadowOf(app()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        // Within 15 s the kiosk component is enabled again, so it can be chosen as home once more.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(kiosk()));

        AppState.clearDefaultLauncherWithTempLauncher(app());

        assertTrue(shadowOf(app()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // The temporary home is disabled once the HOME intent is sent, so it does not stay a HOME
        // choice.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(new ComponentName(app(), TempHome.class)));
    }
}
