/*
 * Preference that stores a time of day as an "H:M" string and keeps it parsed into lastHour and
 * lastMinute for display. An empty stored value becomes the 99:99 marker, which getTime shows as
 * an empty summary.
 */
package com.velsarel.kiosklauncher.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

public class TimePreference extends DialogPreference {
    public int lastHour = 0;
    public int lastMinute = 0;

    public TimePreference(Context ctxt, AttributeSet attrs) {
        super(ctxt, attrs);

        setPositiveButtonText("Set");
        setNegativeButtonText("Cancel");
    }

    /**
     * Takes the text before the first colon, so "7:05" gives 7; a non-numeric piece throws
     * NumberFormatException.
     */
    public static int getHour(String time) {
        String[] pieces = time.split(":");

        return (Integer.parseInt(pieces[0]));
    }

    /**
     * "7:05" gives 5, while a string with no colon throws ArrayIndexOutOfBoundsException.
     */
    public static int getMinute(String time) {
        String[] pieces = time.split(":");
        return (Integer.parseInt(pieces[1]));
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    //show the time as the summary
    @Override
    public CharSequence getSummary()
    {
        // If formatting fails, the summary falls back to the one set on the preference.
        try {
            //return time in 24 hour format
            return getTime();
        } catch (Exception ex) {
            return super.getSummary();
        }
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        super.onSetInitialValue(defaultValue);

        String time = null;

        if (defaultValue == null) {
            time = getPersistedString("");
        } else {
            time = getPersistedString(defaultValue.toString());
        }

        // An unset time becomes 99:99 so both parsers succeed and getTime shows nothing.
        if (time.contentEquals(""))
            time = "99:99";

        lastHour = getHour(time);
        lastMinute = getMinute(time);
    }

    public void setTime(String time) {
        persistString(time);
        setSummary(time);
    }

    public String getTime() {
        if (lastHour == 99 && lastMinute == 99)
            return "";

        // Pads each part to two digits: hour 7 and minute 5 give "07:05".
        return ( (lastHour < 10?"0"+String.valueOf(lastHour):String.valueOf(lastHour)) + ":" + (lastMinute < 10?"0"+String.valueOf(lastMinute):String.valueOf(lastMinute)) );
    }

}
