/*
 * Exercises the settings dialogs: the two-field password dialog, whose OK button is enabled only
 * for two equal non-empty entries, the wake-time picker, and the URL keyboard of the home page
 * field. For a wake time, OK stores "HH:mm" and books a WakeUpAlarmReceiver alarm on that weekday,
 * Cancel keeps the old value, and the neutral button stores "" and removes the alarm. Alarms are
 * read back through Device.alarm and stored values straight from preferences.
 */
package com.velsarel.kiosklauncher;

import static com.velsarel.kiosklauncher.Device.alarm;
import static com.velsarel.kiosklauncher.Device.prefs;
import static com.velsarel.kiosklauncher.SettingsTestSupport.latestDialog;
import static com.velsarel.kiosklauncher.SettingsTestSupport.open;
import static com.velsarel.kiosklauncher.SettingsTestSupport.press;
import static com.velsarel.kiosklauncher.SettingsTestSupport.startSettings;
import static com.velsarel.kiosklauncher.SettingsTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;

import com.velsarel.kiosklauncher.alarm.WakeUpAlarmReceiver;
import com.velsarel.kiosklauncher.helper.PreferencesHelper;

import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsDialogsTest {
    @Rule
    public final ProcessReset processReset = new ProcessReset();

    @Test
    public void passwordAndTimeDialogsSaveAndTheAlarmsAreRebooked() {
        Robolectric.buildActivity(KioskActivity.class).setup();
        SettingsActivity settings = startSettings();
        PreferenceFragmentCompat admin = open(settings, "prefAdminFragment");
        tap(admin, "settings_password");
        AlertDialog password = latestDialog();
        ((EditText) password.findViewById(R.id.txt_password1)).setText("2468");
        ((EditText) password.findViewById(R.id.txt_password2)).setText("2468");
        press(password, DialogInterface.BUTTON_POSITIVE);
        assertEquals("2468", PreferencesHelper.getInstance().getAppPassword());

        settings.getSupportFragmentManager().popBackStackImmediate();
        PreferenceFragmentCompat power = open(settings, "prefPowerFragment");
        tap(power, "device_wake_time_monday");
        AlertDialog time = latestDialog();
        // Hour 7 and minute 5 are stored zero-padded as "07:05", and the same text becomes the
        // summary.
        picker(time).setHour(7);
        picker(time).setMinute(5);
        press(time, DialogInterface.BUTTON_POSITIVE);
        assertEquals("07:05", stored("device_wake_time_monday"));
        assertEquals("07:05", power.findPreference("device_wake_time_monday").getSummary());
        Calendar alarm = Calendar.getInstance();
        // The booked trigger time is turned back into a Calendar to check weekday, hour and
        // minute.
        alarm.setTimeInMillis(alarm(WakeUpAlarmReceiver.class).getTriggerAtMs());
        assertEquals(Calendar.MONDAY, alarm.get(Calendar.DAY_OF_WEEK));
        assertEquals(7, alarm.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, alarm.get(Calendar.MINUTE));

        tap(power, "device_wake_time_monday");
        time = latestDialog();
        // Reopening preloads the picker with the stored hour; setting 9 and cancelling must leave
        // "07:05".
        assertEquals(7, picker(time).getHour());
        picker(time).setHour(9);
        press(time, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("07:05", stored("device_wake_time_monday"));

        tap(power, "device_wake_time_monday");
        press(latestDialog(), DialogInterface.BUTTON_NEUTRAL);
        // The neutral button clears the value to an empty string rather than removing the key, so
        // stored returns "" and not null.
        assertEquals("", stored("device_wake_time_monday"));
        assertNull(alarm(WakeUpAlarmReceiver.class));
    }

    @Test
    public void passwordOkIsEnabledOnlyForTwoEqualNonEmptyEntries() {
        SettingsActivity settings = startSettings();
        PreferenceFragmentCompat admin = open(settings, "prefAdminFragment");
        tap(admin, "wifi_settings_password");
        AlertDialog dialog = latestDialog();
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        EditText first = dialog.findViewById(R.id.txt_password1);
        EditText second = dialog.findViewById(R.id.txt_password2);
        // OK starts disabled; "55"/"56" differ and two empty fields are refused as well.
        assertFalse(ok.isEnabled());
        first.setText("55");
        assertFalse(ok.isEnabled());
        second.setText("56");
        assertFalse(ok.isEnabled());
        second.setText("55");
        assertTrue(ok.isEnabled());
        first.setText("");
        second.setText("");
        assertFalse(ok.isEnabled());
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        // Cancel keeps the WiFi password at "4321", the value it held before the dialog opened.
        assertEquals("4321", PreferencesHelper.getInstance().getWiFiPassword());
    }

    @Test
    public void homePageFieldHasAUrlKeyboard() {
        tap(open(startSettings(), "prefBrowserFragment"), "browser_home_page");
        EditText field = latestDialog().findViewById(android.R.id.edit);
        // Class text with the URI variation, so a URL keyboard is offered.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, field.getInputType());
    }

    private static String stored(String key) {
        // Null when the key was never written.
        return prefs().getString(key, null);
    }

    private static TimePicker picker(AlertDialog dialog) {
        // The TimePicker sits as the first child of the dialog's custom-view frame.
        return (TimePicker) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
    }
}
