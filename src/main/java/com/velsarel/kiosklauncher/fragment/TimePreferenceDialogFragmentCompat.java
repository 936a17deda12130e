/*
 * Dialog for a TimePreference that shows a 24-hour TimePicker, seeds it from the preference's
 * lastHour and lastMinute, and writes the picked time back when the dialog closes. Hour and minute
 * both equal to 99 mark "no time set". The Clear button stores that marker in onClick, and
 * onDialogClosed then runs with a non-positive result and turns the marker into an empty time
 * string. Both saves go through callChangeListener, so a listener can veto them.
 */
package com.velsarel.kiosklauncher.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.velsarel.kiosklauncher.util.TimePreference;

public class TimePreferenceDialogFragmentCompat extends PreferenceDialogFragmentCompat {
    private TimePicker timePicker = null;

    @Override
    protected View onCreateDialogView(Context context) {
        // Kept in a field because onBindDialogView seeds it and onDialogClosed reads the chosen
        // hour and minute back from it.
        timePicker =new TimePicker(context);
        return(timePicker);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        timePicker.setIs24HourView(true);
        TimePreference preference = (TimePreference)getPreference();
        // With the cleared marker the picker starts at 00:00 instead of the out-of-range 99:99.
        if (preference.lastHour==99 && preference.lastMinute==99 ) {
            timePicker.setHour(0);
            timePicker.setMinute(0);
        } else {
            timePicker.setHour(preference.lastHour);
            timePicker.setMinute(preference.lastMinute);
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // Passing this as the listener routes the Clear button into onClick below as
        // BUTTON_NEUTRAL.
        builder.setNeutralButton("Clear", this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
        if (which == DialogInterface.BUTTON_NEUTRAL) {
            // Clear
            TimePreference preference = (TimePreference)getPreference();
            preference.lastHour = 99;
            preference.lastMinute = 99;
        }
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        TimePreference preference = (TimePreference)getPreference();
        if (positiveResult) {
            preference.lastHour = timePicker.getHour();
            preference.lastMinute = timePicker.getMinute();

            String time = preference.getTime();

            // The new time is stored only when the change listener accepts it.
            if (preference.callChangeListener(time)) {
                preference.setTime(time);
            }
        } else {
            // Clear
            if (preference.lastHour==99 && preference.lastMinute==99 ) {
                // Reached after Clear, and also after a cancel while the marker is already set;
                // either way the stored time becomes empty if the listener agrees.
                if (preference.callChangeListener("")) {
                    preference.setTime("");
                }
            }
        }

    }
}
