/*
 * Covers the app launcher screens: which packages each app list offers, picking the default app,
 * and the folder editor with its add, select apps, URLs, empty and remove options. GAME goes in
 * through Device.installApp with a label, SERVICE as a bare PackageInfo, and the assertions show
 * SERVICE is offered only in allowed_apps. Folder changes are checked both on the screen (folder_N
 * preferences) and in PreferencesHelper's stored list, and a non-JSON "folders" value must read as
 * an empty list.
 */
package com.velsarel.kiosklauncher;

import static com.velsarel.kiosklauncher.Device.app;
import static com.velsarel.kiosklauncher.Device.installApp;
import static com.velsarel.kiosklauncher.Device.prefs;
import static com.velsarel.kiosklauncher.SettingsTestSupport.idle;
import static com.velsarel.kiosklauncher.SettingsTestSupport.latestDialog;
import static com.velsarel.kiosklauncher.SettingsTestSupport.open;
import static com.velsarel.kiosklauncher.SettingsTestSupport.press;
import static com.velsarel.kiosklauncher.SettingsTestSupport.startSettings;
import static com.velsarel.kiosklauncher.SettingsTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.widget.EditText;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.velsarel.kiosklauncher.helper.PreferencesHelper;
import com.velsarel.kiosklauncher.model.Folder;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsAppLauncherTest {
    @Rule
    public final ProcessReset processReset = new ProcessReset();

    private static final String GAME = "com.example.game";
    private static final String SERVICE = "com.example.service";

    @Test
    public void appLauncherOffersTheInstalledAppsAndFoldersAreEdited() {
        // A bare PackageInfo with no activities; the test expects it among allowed apps but not
        // among visible ones.
        PackageInfo service = new PackageInfo();
        service.packageName = SERVICE;
        shadowOf(app().getPackageManager()).installPackage(service);
        installApp(GAME, "Game");

        SettingsActivity settings = startSettings();
        PreferenceFragmentCompat apps = open(settings, "prefAppLauncherFragment");
        List<CharSequence> visible = values(apps.findPreference("visible_apps"));
        assertTrue(visible.containsAll(Arrays.asList("kiosklauncher.browser", GAME)));
        assertFalse(visible.contains(SERVICE));
        assertTrue(values(apps.findPreference("allowed_apps")).containsAll(Arrays.asList(GAME, SERVICE)));
        // Clear-data choices must equal the visible-app choices entry for entry, order included.
        assertEquals(visible, values(apps.findPreference("clear_data_apps")));
        ListPreference defaultApp = apps.findPreference("default_app");
        assertEquals("Not Set", defaultApp.getEntryValues()[0]);
        tap(apps, "default_app");
        int gameIndex = defaultApp.findIndexOfValue(GAME);
        // Clicks the list row at the position of GAME's value; idle lets the choice be saved and
        // the dialog close.
        latestDialog().getListView().performItemClick(null, gameIndex, gameIndex);
        idle();
        assertEquals(GAME, PreferencesHelper.getInstance().getDefaultApp());

        // Back to the root screen first, because open looks up its key on the root fragment.
        settings.getSupportFragmentManager().popBackStackImmediate();
        PreferenceFragmentCompat folders = open(settings, "prefAppLauncherFoldersFragment");
        addFolder(folders, "Games");
        // Names are compared ignoring case: "games" is refused with a toast naming it, and only
        // folder_1 remains.
        addFolder(folders, "games");
        assertEquals(settings.getString(R.string.folder_already_exists) + " (games)", ShadowToast.getTextOfLatestToast());
        assertEquals("Games", folders.findPreference("folder_1").getTitle());
        assertNull(folders.findPreference("folder_2"));

        // Option 0 opens the app picker; its rows end with "(package)", which indexOf matches.
        AlertDialog pick = chooseOption(folders, 0);
        int index = indexOf(pick.getListView().getAdapter(), GAME);
        pick.getListView().performItemClick(null, index, index);
        press(pick, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Collections.singletonList(GAME), folder().applications);

        AlertDialog urls = chooseOption(folders, 1);
        ((EditText) urls.findViewById(R.id.txtInput)).setText(" a.example , ,b.example");
        press(urls, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("a.example", "b.example"), folder().urls);
        assertEquals("a.example,b.example", ((EditText) chooseOption(folders, 1).findViewById(R.id.txtInput)).getText().toString());
        // Closes the reopened URL dialog unchanged so it does not stay on top for the next option.
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);

        // Empty (3) runs before remove (2), because removing deletes folder_1, which chooseOption
        // needs.
        press(chooseOption(folders, 3), DialogInterface.BUTTON_POSITIVE);
        assertTrue(folder().applications.isEmpty());
        assertTrue(folder().urls.isEmpty());

        press(chooseOption(folders, 2), DialogInterface.BUTTON_POSITIVE);
        assertTrue(PreferencesHelper.getInstance().getFoldersList().isEmpty());
        assertNull(folders.findPreference("folder_1"));
    }

    /**
     * "apps" is listed before "Tools" even though plain string order puts uppercase first, so the
     * listing ignores case. getAppsInFolders joins the folders' apps in stored order and keeps
     * duplicates, hence p.one twice.
     */
    @Test
    public void foldersAreListedByNameAndAValueThatIsNotJsonReadsAsNone() {
        PreferencesHelper helper = PreferencesHelper.getInstance();
        helper.setFoldersList(Arrays.asList(
                new Folder("Tools", Arrays.asList("p.one", "p.two"), Collections.singletonList("http://a.example")),
                new Folder("apps", Collections.singletonList("p.one"), Collections.emptyList())));
        assertEquals(Arrays.asList("p.one", "p.two", "p.one"), Arrays.asList(helper.getAppsInFolders()));

        PreferenceFragmentCompat folders = open(startSettings(), "prefAppLauncherFoldersFragment");
        assertEquals("apps", folders.findPreference("folder_1").getTitle());
        assertEquals("Tools", folders.findPreference("folder_2").getTitle());

        // Written straight to preferences, bypassing the helper, so the parse path meets invalid
        // JSON.
        prefs().edit().putString("folders", "not json").commit();
        assertTrue(helper.getFoldersList().isEmpty());
    }

    /**
     * The values behind a multi-select list's entries, as the lists the assertions compare.
     */
    private static List<CharSequence> values(MultiSelectListPreference preference) {
        return Arrays.asList(preference.getEntryValues());
    }

    /**
     * Adds a folder through the add button and name dialog; a refused name leaves only a toast.
     */
    private static void addFolder(PreferenceFragmentCompat folders, String name) {
        tap(folders, "buttonAddFolder");
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.txtInput)).setText(name);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Taps the folder and picks an option: 0 select apps, 1 URLs, 2 remove, 3 empty. Returns the next dialog.
     */
    private static AlertDialog chooseOption(PreferenceFragmentCompat folders, int option) {
        // Always targets folder_1, so callers keep a single folder; each idle lets the options
        // list and then the next dialog appear.
        Preference folder = folders.findPreference("folder_1");
        folder.performClick();
        idle();
        latestDialog().getListView().performItemClick(null, option, option);
        idle();
        return latestDialog();
    }

    /**
     * First stored folder, which is the only one the first test creates.
     */
    private static Folder folder() {
        return PreferencesHelper.getInstance().getFoldersList().get(0);
    }

    /**
     * Linear search over the picker rows; throws an AssertionError naming the package if no row
     * ends with "(package)".
     */
    private static int indexOf(ListAdapter adapter, String packageName) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).toString().endsWith("(" + packageName + ")")) {
                return i;
            }
        }
        throw new AssertionError(packageName);
    }
}
