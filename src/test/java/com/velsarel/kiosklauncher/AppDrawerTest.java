/*
 * Robolectric tests of the kiosk home screen's app drawer, driven through the Device and Home
 * helpers. They check which items it lists and in what order, and what tapping apps, URLs and
 * folders starts. They also check that a recycled icon view keeps its current image, how the
 * hidden multi-tap opens the settings password dialog, and when the default app is launched. Each
 * test writes preferences, starts the home activity and reads the drawer or the started intents.
 */
package com.velsarel.kiosklauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velsarel.kiosklauncher.helper.StorageHelper;
import com.velsarel.kiosklauncher.util.EnterPasswordDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The app drawer: H2, H5 with its tap count and window, H6. */
@RunWith(RobolectricTestRunner.class)
public class AppDrawerTest {
    @Rule
    public final ProcessReset processReset = new ProcessReset();

    @Test
    public void h2_drawerListsTheConfiguredItemsInNameOrder() throws Exception {
        // Three apps are installed but only two are in visible_apps; "Hidden" reaches the drawer
        // only inside the Tools folder, which shows as a single item.
        Device.installApp("com.example.zeta", "Zeta Notes");
        Device.installApp("com.example.alpha", "alpha Maps");
        Device.installApp("com.example.hidden", "Hidden");
        Device.prefs().edit()
                .putStringSet("visible_apps", new HashSet<>(Arrays.asList("com.example.zeta", "com.example.alpha")))
                .putBoolean("wifi_settings_enabled", true)
                .putBoolean("connectivity_panel_enabled", true)
                .putBoolean("mobile_network_settings_enabled", true)
                .putString("urls", "https://www.example.org/start,news.example.com;Daily News")
                .putString("folders", "[{\"name\":\"Tools\",\"applications\":[\"com.example.hidden\"],\"urls\":[]}]")
                .putString("app_text_label_colour", "#FF0000")
                .putString("app_icon_size", "100")
                .putString("background_colour", "#123456")
                .commit();
        KioskActivity home = Home.start();

        // The expected order ignores case, so "alpha Maps" comes before "Browser" and "Zeta Notes"
        // comes last. Apps, URLs, settings shortcuts and the folder are sorted together.
        assertEquals(Arrays.asList("alpha Maps", "Browser", "Connectivity", "Daily News", "example.org",
                "Network Settings", "Tools", "WiFi Settings", "Zeta Notes"), StartApp.drawerItems(home));
        View item = Home.drawerItem(home, "Daily News");
        assertEquals(0xFFFF0000, ((TextView) item.findViewById(R.id.item_title)).getCurrentTextColor());
        // The icon size preference is in dp, so 100 is converted with the system display metrics
        // before comparing with the layout width in pixels.
        int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, Resources.getSystem().getDisplayMetrics());
        assertEquals(iconSize, item.findViewById(R.id.item_icon).getLayoutParams().width);
        // The letter view holds the first letter of the item's label, "D" for "Daily News".
        assertEquals("D", ((TextView) item.findViewById(R.id.item_letter)).getText().toString());
        assertEquals(0xFF123456, ((ColorDrawable) Home.drawer(home).getBackground()).getColor());
    }

    @Test
    public void h2_tapLaunchesAppsUrlsAndFolders() throws Exception {
        Device.installApp("com.example.alpha", "Alpha");
        Device.installApp("com.example.tool", "Tool");
        Device.prefs().edit()
                .putStringSet("visible_apps", new HashSet<>(Arrays.asList("com.example.alpha")))
                .putString("urls", "https://example.org/;Portal")
                .putString("folders", "[{\"name\":\"Tools\",\"applications\":[\"com.example.tool\"],\"urls\":[\"example.net;Help\"]}]")
                .commit();
        KioskActivity home = Home.start();

        Home.drawerItem(home, "Alpha").performClick();
        assertEquals("com.example.alpha", Home.nextStarted(home).getComponent().getPackageName());

        Home.drawerItem(home, "Portal").performClick();
        Intent browser = Home.nextStarted(home);
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        // A URL item opens the in-app BrowserActivity with the address in the "url" extra.
        assertEquals("https://example.org/", browser.getStringExtra("url"));

        Home.drawerItem(home, "Tools").performClick();
        // Tapping a folder shows its contents in a PopupWindow, read here as the latest one the
        // shadow application recorded.
        PopupWindow popup = shadowOf(Device.app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        RecyclerView folder = popup.getContentView().findViewById(R.id.folderRecyclerView);
        // RecyclerView creates child views only during layout, so the popup's list is measured and
        // laid out by hand at 1000 by 1000 pixels.
        folder.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        folder.layout(0, 0, 1000, 1000);
        // The folder holds one URL and one app; the URL "Help" is child 0 and the app is child 1.
        assertEquals(2, folder.getChildCount());
        assertEquals("Help", ((TextView) folder.getChildAt(0).findViewById(R.id.item_title)).getText().toString());
        // Clicking an item inside the folder launches it and closes the popup through
        // onFolderItemClicked.
        folder.getChildAt(1).performClick();
        assertEquals("com.example.tool", Home.nextStarted(home).getComponent().getPackageName());
        assertTrue(!popup.isShowing());
    }

    @Test
    public void h2_aRecycledIconTakesNoCustomImageStillLoadingForTheItemBefore() throws Exception {
        Device.installApp("com.example.alpha", "Alpha");
        Device.installApp("com.example.beta", "Beta");
        Device.prefs().edit()
                .putStringSet("visible_apps", new HashSet<>(Arrays.asList("com.example.alpha", "com.example.beta"))).commit();
        KioskActivity home = Home.start();
        // The drawer is built once before any custom icon exists. The image file and icons
        // preference are added afterwards, and configureAppDrawer rebuilds the drawer.
        Home.drawer(home);
        File icons = new File(StorageHelper.getKioskStorageDirectory(StorageHelper.ICONS));
        icons.mkdirs();
        Files.write(new File(icons, "7.png").toPath(), Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="));
        Device.prefs().edit().putString("icons", "[{\"imageID\":7,\"data\":\"com.example.alpha\"}]").commit();
        home.configureAppDrawer();
        RecyclerView drawer = Home.drawer(home);

        // Alpha's holder is bound to Beta while Alpha's new image is still loading
        RecyclerView.ViewHolder holder = drawer.getChildViewHolder(Home.drawerItem(home, "Alpha"));
        // Beta's drawable, read right after this bind, is the one the recycled holder must keep.
        drawer.getAdapter().onBindViewHolder(holder, drawer.getChildAdapterPosition(Home.drawerItem(home, "Beta")));
        ImageView icon = holder.itemView.findViewById(R.id.item_icon);
        Drawable betaIcon = icon.getDrawable();
        // Fifty rounds of the main looper with 20 ms of real sleep each, about a second, give a
        // background image load time to deliver. A late result for Alpha must not replace Beta's
        // icon.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertSame(betaIcon, icon.getDrawable());
    }

    @Test
    public void h5_hiddenMultiTapAsksForTheSettingsPassword() throws Exception {
        Device.prefs().edit().putBoolean("multitap_settings", true).commit();
        KioskActivity home = Home.start();
        // a device that has been up for a minute: the tap window counts from the device's uptime
        Home.idleFor(60000);

        // Five taps 200 ms apart span 800 ms, inside the tap window, and open exactly one password
        // dialog.
        for (int tap = 1; tap <= 5; tap++) {
            Home.tapEmptyDrawer(home);
            Home.idleFor(200);
        }
        assertEquals(1, Home.passwordDialogs(home).size());
        Home.enterPassword(home, "1234");
        assertEquals(SettingsActivity.class.getName(), Home.nextStarted(home).getComponent().getClassName());
    }

    /**
     * The count never goes below the default (5), is capped at 10 with the toolbar hidden, and every tap must fall
     * within 1.5 s of the first.
     */
    @Test
    public void multiTapCountAndWindow() throws Exception {
        // A multitap_count of 3 is below the default, so the count stays 5. Four taps open
        // nothing, and the fifth, 1200 ms after the first, opens the dialog.
        Device.prefs().edit().putBoolean("hide_menu_items", true).putString("multitap_count", "3").commit();
        KioskActivity home = Home.start();
        Home.idleFor(60000);
        assertEquals(0, taps(home, 4, 300));
        assertEquals(5, taps(home, 5, 300));
        // the fifth tap falls 1600 ms after the first and starts a new count
        assertEquals(0, taps(home, 5, 400));

        // With hide_toolbar set, a count of 15 is capped at 10. The 2000 ms idle lets earlier taps
        // leave the window, and ten taps 100 ms apart take 900 ms.
        Device.prefs().edit().putBoolean("hide_toolbar", true).putString("multitap_count", "15").commit();
        Home.idleFor(2000);
        assertEquals(10, taps(home, 10, 100));
    }

    /** Taps count taps apart by gap ms and returns the tap that opened the password dialog (0 for none). */
    private static int taps(KioskActivity home, int count, long gap) {
        int opened = 0;
        for (int tap = 1; tap <= count; tap++) {
            Home.tapEmptyDrawer(home);
            List<?> dialogs = Home.passwordDialogs(home);
            if (!dialogs.isEmpty() && opened == 0) {
                opened = tap;
            }
            Home.idleFor(gap);
        }
        // Dismissing all dialogs and idling 2000 ms, longer than the 1.5 s window, lets the next
        // call start a fresh count.
        for (EnterPasswordDialog dialog : Home.passwordDialogs(home)) {
            dialog.dismiss();
        }
        Home.idleFor(2000);
        return opened;
    }

    @Test
    public void h6_defaultAppStartsAfterTheLaunchTime() throws Exception {
        Device.installApp("com.example.alpha", "Alpha");
        // The launch time "3" is checked from both sides: nothing has started after 1.5 s of
        // device clock, and the app has started after 3 s.
        Device.prefs().edit().putString("default_app", "com.example.alpha").putString("default_app_launch_time", "3").commit();
        KioskActivity home = Home.start();

        // the start itself takes a few hundred ms of the device's clock after onResume
        Home.idleFor(1500);
        assertNull(Home.nextStarted(home));
        Home.idleFor(1500);
        assertEquals("com.example.alpha", Home.nextStarted(home).getComponent().getPackageName());
    }
}
