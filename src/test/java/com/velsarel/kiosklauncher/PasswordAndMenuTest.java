/*
 * Drives the home screen's toolbar menu the way a user would and checks what each item starts or
 * records. Both tests write preferences with Device.prefs before Home.start, so values committed
 * then shape the first menu. Values changed later are only checked after an InternalEvent of
 * TYPE_RELOAD_UI is posted on the default EventBus. Started activities are read one at a time with
 * Home.nextStarted. The owner actions are read from the list kept by the OwnerActions shadow,
 * which the ProcessReset rule empties after each test.
 */
package com.velsarel.kiosklauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import com.velsarel.kiosklauncher.bus.InternalEvent;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.greenrobot.eventbus.EventBus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The home screen's menu and its password gate: H3, H4. */
@RunWith(RobolectricTestRunner.class)
public class PasswordAndMenuTest {
    @Rule
    public final ProcessReset processReset = new ProcessReset();

    /**
     * The items live on the activity's Toolbar, and this fetches that toolbar's menu on each call,
     * so a check made after a reload reads the menu as it is at that moment.
     */
    private static Menu menu(KioskActivity home) {
        return ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void h3_passwordGateOpensSettingsExitOrWiFiSettings() throws Exception {
        // The Wi-Fi password is committed before the activity starts. The test then expects 1234
        // to lead to SettingsActivity, and this stored 5678 to lead to the system Wi-Fi settings
        // instead.
        Device.prefs().edit().putString("wifi_settings_password", "5678").commit();
        KioskActivity home = Home.start();

        menu(home).performIdentifierAction(R.id.action_settings, 0);
        Home.enterPassword(home, "1234");
        Intent settings = Home.nextStarted(home);
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The settings item and the exit item open the same activity, and only the exit extra set
        // to true tells them apart, so its absence here is part of the check.
        assertFalse(settings.hasExtra("exit"));

        menu(home).performIdentifierAction(R.id.action_exit, 0);
        Home.enterPassword(home, "1234");
        Intent exit = Home.nextStarted(home);
        assertEquals(SettingsActivity.class.getName(), exit.getComponent().getClassName());
        assertTrue(exit.getBooleanExtra("exit", false));

        menu(home).performIdentifierAction(R.id.action_settings, 0);
        Home.enterPassword(home, "5678");
        assertEquals(Settings.ACTION_WIFI_SETTINGS, Home.nextStarted(home).getAction());

        menu(home).performIdentifierAction(R.id.action_settings, 0);
        // A password matching neither one is expected to start nothing and to show the
        // password_incorrect toast.
        Home.enterPassword(home, "9999");
        assertNull(Home.nextStarted(home));
        assertEquals(home.getString(R.string.password_incorrect), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = OwnerActions.class)
    public void h4_menuItemsFollowTheirSettingsAndAct() throws Exception {
        Device.makeDeviceOwner();
        // A single package is listed in clear_data_apps, so the clear-data item has exactly one
        // package to act on.
        Device.prefs().edit().putStringSet("clear_data_apps", new HashSet<>(Collections.singletonList("com.example.alpha"))).commit();
        KioskActivity home = Home.start();
        int[] items = {R.id.action_settings, R.id.action_exit, R.id.action_restart_app, R.id.action_reboot_device, R.id.action_clear_app_data};
        // Visibility is compared as the Arrays.toString text of the booleans, in the order of
        // items. Before the two flags below are set, the reboot and clear-data items are expected
        // hidden while the first three show.
        assertEquals("[true, true, true, false, false]", visibility(home, items));

        Device.prefs().edit().putBoolean("show_reboot_device_menu", true).putBoolean("show_clear_app_data_menu", true).commit();
        // The new flags are checked only after TYPE_RELOAD_UI is posted to the running activity,
        // and after that all five items are expected to show.
        EventBus.getDefault().post(new InternalEvent(InternalEvent.TYPE_RELOAD_UI));
        assertEquals("[true, true, true, true, true]", visibility(home, items));

        menu(home).performIdentifierAction(R.id.action_reboot_device, 0);
        menu(home).performIdentifierAction(R.id.action_clear_app_data, 0);
        // Each action only appends to OwnerActions.actions rather than acting on a device: reboot
        // adds reboot, and clearing data adds clear plus the listed package, com.example.alpha.
        assertEquals(Arrays.asList("reboot", "clear com.example.alpha"), OwnerActions.actions);
        Device.prefs().edit().remove("clear_data_apps").commit();
        // With clear_data_apps removed, the clear-data item adds nothing, so the list keeps its
        // two entries.
        menu(home).performIdentifierAction(R.id.action_clear_app_data, 0);
        assertEquals(Arrays.asList("reboot", "clear com.example.alpha"), OwnerActions.actions);

        menu(home).performIdentifierAction(R.id.action_restart_app, 0);
        // The test idles 500 ms before checking. It then expects the current process killed and an
        // alarm booked for KioskActivity whose operation is an activity intent.
        Home.idleFor(500);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(shadowOf(Device.alarm(KioskActivity.class).operation).isActivityIntent());

        Device.prefs().edit().putBoolean("hide_menu_items", true).commit();
        EventBus.getDefault().post(new InternalEvent(InternalEvent.TYPE_RELOAD_UI));
        // hide_menu_items wins over the per-item flags set above: after a reload every item is
        // hidden, including those that showed before.
        assertEquals("[false, false, false, false, false]", visibility(home, items));
    }

    /**
     * Returns the visibility of each id in items, in that order, as text such as [true, true,
     * true, false, false], so one assertEquals compares the whole menu. An id with no item makes
     * findItem return null and the call throw.
     */
    private static String visibility(KioskActivity home, int[] items) {
        boolean[] visible = new boolean[items.length];
        for (int i = 0; i < items.length; i++) {
            visible[i] = menu(home).findItem(items[i]).isVisible();
        }
        return Arrays.toString(visible);
    }
}
