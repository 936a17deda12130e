package com.velsarel.kiosklauncher;

import static com.velsarel.kiosklauncher.Device.OTHER_HOME_PACKAGE;
import static com.velsarel.kiosklauncher.Device.app;
import static com.velsarel.kiosklauncher.Device.installOtherLauncher;
import static com.velsarel.kiosklauncher.Device.makeDeviceOwner;
import static com.velsarel.kiosklauncher.SystemTestSupport.kiosk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.velsarel.kiosklauncher.ui.TempHome;
import com.velsarel.kiosklauncher.util.AppState;
import com.velsarel.kiosklauncher.util.DeviceOwner;
import com.velsarel.kiosklauncher.util.HomeAppsUtil;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LeaveKioskTest {
    @Rule
    public final ProcessReset processReset = new ProcessReset();

    private static int state(ComponentName component) {
        return app().getPackageManager().getComponentEnabledSetting(component);
    }

    @Test
    public void launcherResetHandsHomeToAnotherLauncherForAWhileAndTheTempHomeClearsTheDefault() {
        makeDeviceOwner();
        installOtherLauncher();
        DeviceOwner.setDefaultLauncher(app());
        assertEquals(app().getPackageName(), AppState.getDefaultLauncher(app()));

        DeviceOwner.resetLauncherWithTimerWithSafetyCheck(app());

        assertEquals(OTHER_HOME_PACKAGE, AppState.getDefaultLauncher(app()));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(kiosk()));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(shadowOf(app()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(kiosk()));

        AppState.clearDefaultLauncherWithTempLauncher(app());

        assertTrue(shadowOf(app()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(new ComponentName(app(), TempHome.class)));
    }

    @Test
    public void withNoOtherLauncherTheResetKeepsTheKioskAndOpensTheHomeSettings() {
        makeDeviceOwner();
        DeviceOwner.setDefaultLauncher(app());

        DeviceOwner.resetLauncherWithTimerWithSafetyCheck(app());
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);

        assertEquals("No other launchers available. Cannot reset.", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state(kiosk()));
        assertEquals(app().getPackageName(), AppState.getDefaultLauncher(app()));
    }

    @Test
    public void launcherPickerStartsTheChosenHomeAppOrOpensTheHomeSettingsWhenThereIsNone() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.AppTheme);
        AppCompatActivity activity = controller.setup().get();

        HomeAppsUtil.showLauncherPickerDialog(activity);
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(ShadowDialog.getLatestDialog());

        ComponentName otherHome = installOtherLauncher();
        HomeAppsUtil.showLauncherPickerDialog(activity);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(1, choices.getAdapter().getCount());
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(otherHome, started.getComponent());
        assertTrue(started.hasCategory(Intent.CATEGORY_HOME));
    }
}
