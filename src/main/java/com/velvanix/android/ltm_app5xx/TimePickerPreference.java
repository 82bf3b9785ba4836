/*
 * Keeps the current time string in value and its display form in the summary, both set through
 * setTimeValue. The constructor loads the stored string, registers a TimePickerChangeListener and
 * names the dialog buttons. TimePickerDialogFragmentCompat persists new times through the widened
 * persistString.
 */
package com.velvanix.android.ltm_app5xx;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceManager;

import app.config.TimePickerChangeListener;

/**
 * Time preference edited in TimePickerDialogFragmentCompat. value holds the last time read from
 * storage, as "H:MM", or "-1" when no time is set.
 */
public class TimePickerPreference extends DialogPreference {

    public String value;

    public TimePickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // "-1" when the key has never been stored.
        value = PreferenceManager.getDefaultSharedPreferences(context).getString(getKey(), "-1");
        // Called from the constructor so the summary matches storage before the preference is
        // first shown.
        setTimeValue(value);
        // show each new time in the summary
        setOnPreferenceChangeListener(new TimePickerChangeListener(this));
        setPositiveButtonText("Set");
        setNegativeButtonText("Cancel");
    }

    public void setTimeValue(String time) {
        value = time;
        // "-1" is shown as "N/A", as the screens do when they clear a time.
        setSummary(time.equals("-1") ? "N/A" : time);
    }

    // Overridden so that TimePickerDialogFragmentCompat, in this package, may call it.
    @Override
    protected boolean persistString(String value) {
        // Returns the base result, which is false when the preference does not persist values.
        return super.persistString(value);
    }

}
