/*
 * Checks SettingsActivity as a whole. Every top-level preference must open its fragment, and every
 * nested SettingsActivity class other than SettingsFragment must be reached that way. Every
 * PreferenceType key other than icons and folders must have a preference, and opening the screens
 * must leave every PreferencesHelper getter value unchanged. A second part covers the one-minute
 * idle timeout that returns to KioskActivity. A second test covers the toolbar items for system
 * settings, exit to another launcher, exit from the kiosk and disabling the timeout.
 * SettingsTestSupport helpers open screens by key and idle the looper, and reflection over
 * PreferencesHelper gathers the values to compare.
 */
package com.velsarel.kiosklauncher;

import static com.velsarel.kiosklauncher.SettingsTestSupport.idle;
import static com.velsarel.kiosklauncher.SettingsTestSupport.latestDialog;
import static com.velsarel.kiosklauncher.SettingsTestSupport.open;
import static com.velsarel.kiosklauncher.SettingsTestSupport.startSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.velsarel.kiosklauncher.azure.PreferenceType;
import com.velsarel.kiosklauncher.helper.PreferencesHelper;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Rule
    public final ProcessReset processReset = new ProcessReset();
    // the Updates screen checks the stand-in server's store for a newer version
    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void showsEveryScreenAndReturnsToTheKioskWhenIdle() {
        SettingsActivity settings = startSettings();
        // Values are taken before any screen is shown, so the comparison at the end catches a
        // screen that writes a setting just by being displayed.
        Map<String, String> valuesBefore = helperValues();
        Set<String> keys = new HashSet<>();
        Set<String> screens = new HashSet<>();
        PreferenceGroup root = ((PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.settings)).getPreferenceScreen();
        for (int i = 0; i < root.getPreferenceCount(); i++) {
            // open navigates by each root preference's key, and the fragment it returns must be of
            // the class named by that preference.
            PreferenceFragmentCompat fragment = open(settings, root.getPreference(i).getKey());
            assertEquals(root.getPreference(i).getFragment(), fragment.getClass().getName());
            screens.add(fragment.getClass().getName());
            collectKeys(fragment.getPreferenceScreen(), keys);
            // Up returns to the root screen
            settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            // Idling runs the pending back navigation, so the root screen is showing before the
            // next key is opened.
            idle();
        }
        for (Class<?> screen : SettingsActivity.class.getDeclaredClasses()) {
            // SettingsFragment is skipped. Every other nested class must be among the screens
            // opened from the root.
            if (screen != SettingsActivity.SettingsFragment.class) {
                assertTrue(screen.getName(), screens.contains(screen.getName()));
            }
        }
        // every setting has its preference, and showing the screens keeps what the helper reads
        for (PreferenceType type : PreferenceType.values()) {
            // icons and folders are the only types exempt from needing a preference key.
            if (type != PreferenceType.icons && type != PreferenceType.folders) {
                assertTrue(type.name(), keys.contains(type.name()));
            }
        }
        assertEquals(valuesBefore, helperValues());

        // a touch restarts the minute
        settings.onUserInteraction();
        // onUserInteraction restarts the timer, so after 59 seconds the activity is still open,
        // and one more second reaches the minute.
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        assertFalse(settings.isFinishing());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent back = shadowOf(settings).getNextStartedActivity();
        assertEquals(KioskActivity.class.getName(), back.getComponent().getClassName());
        // The flags must equal FLAG_ACTIVITY_CLEAR_TOP exactly, so a back intent with any other
        // flag added fails.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void menuItemsAct() {
        ComponentName otherHome = Device.installOtherLauncher();
        SettingsActivity settings = startSettings();
        Menu menu = ((Toolbar) settings.findViewById(R.id.toolbar)).getMenu();

        menu.performIdentifierAction(R.id.action_system_settings, 0);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());

        menu.performIdentifierAction(R.id.action_settings_exit_alternative, 0);
        idle();
        // Clicks position 0 of the dialog's list, which the test expects to start the one other
        // launcher installed above.
        latestDialog().getListView().performItemClick(null, 0, 0);
        assertEquals(otherHome, shadowOf(settings).getNextStartedActivity().getComponent());

        menu.performIdentifierAction(R.id.action_settings_exit, 0);
        // The test idles a second before checking. It then expects KioskActivity disabled as a
        // component and a home intent started.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ComponentName kiosk = new ComponentName(settings, KioskActivity.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, settings.getPackageManager().getComponentEnabledSetting(kiosk));
        assertTrue(shadowOf(settings).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        menu.performIdentifierAction(R.id.action_disable_timeout, 0);
        assertEquals(settings.getString(R.string.settings_timeout_disabled), ShadowToast.getTextOfLatestToast());
        // With the timeout disabled, five minutes of idling, well past the minute, leave the
        // activity open.
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        assertFalse(settings.isFinishing());
    }

    /**
     * Recurses into nested groups such as categories, adding each key on the way. A preference
     * without a key adds null to the set.
     */
    private static void collectKeys(PreferenceGroup group, Set<String> keys) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            keys.add(preference.getKey());
            if (preference instanceof PreferenceGroup) {
                collectKeys((PreferenceGroup) preference, keys);
            }
        }
    }

    /**
     * What every plain getter of PreferencesHelper returns.
     */
    private static Map<String, String> helperValues() {
        // A TreeMap keeps the getter names sorted, so a failing assertEquals shows its differences
        // in the same order on every run.
        Map<String, String> values = new TreeMap<>();
        for (Method method : PreferencesHelper.class.getDeclaredMethods()) {
            String name = method.getName();
            // Only public instance methods with no parameters and a return value are read, minus
            // names starting with set or should.
            if (Modifier.isPublic(method.getModifiers()) && !Modifier.isStatic(method.getModifiers())
                    && method.getParameterCount() == 0 && method.getReturnType() != void.class
                    && !name.startsWith("set") && !name.startsWith("should")) {
                try {
                    Object value = method.invoke(PreferencesHelper.getInstance());
                    // Arrays are turned into the text of their elements, because String.valueOf of
                    // an array gives its identity, which can differ between two calls.
                    values.put(name, value instanceof Object[] ? Arrays.toString((Object[]) value) : String.valueOf(value));
                } catch (ReflectiveOperationException e) {
                    // A getter that throws fails the test, with the getter's name as the message.
                    throw new AssertionError(name, e);
                }
            }
        }
        return values;
    }
}
