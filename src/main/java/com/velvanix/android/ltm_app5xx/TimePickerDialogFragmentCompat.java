/*
 * onCreateDialogView builds a FrameLayout holding a TimePicker, and onBindDialogView fills the
 * picker from the default shared preferences. On a positive close, onDialogClosed formats the
 * picked time, offers it to the change listener and persists it. The timePicker field carries the
 * picker between these callbacks, so onCreateDialogView must have run before either of the others
 * touches it.
 */
package com.velvanix.android.ltm_app5xx;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TimePicker;

import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceManager;

/**
 * Dialog for TimePickerPreference with a centred 24-hour TimePicker. getTimePickerPreference
 * casts, so it serves only that type. The key goes under "key" in its arguments.
 */
public class TimePickerDialogFragmentCompat extends PreferenceDialogFragmentCompat {

    public TimePicker timePicker;

    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // reload the stored time and show it; an unset time ("-1") shows as 0:00
        TimePickerPreference preference = getTimePickerPreference();
        // The stored string is read again here instead of taken from the preference's field. It is
        // assigned to value directly, so setTimeValue is not called and the summary is left as it
        // was.
        preference.value = PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                .getString(preference.getKey(), "-1");
        String[] parts = preference.value.split(":");
        int hour = 0, minute = 0;
        // Only a value with exactly one colon is parsed. "-1" splits into one part and stays 0:00,
        // while two parts that are not numbers make parseInt throw NumberFormatException.
        if (parts.length == 2) {
            hour = Integer.parseInt(parts[0]);
            minute = Integer.parseInt(parts[1]);
        }
        timePicker.setHour(hour);
        timePicker.setMinute(minute);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // When the user selects "Set", persist the new time as "H:MM"
        if (positiveResult) {
            // Hours are unpadded and minutes are padded to two digits, e.g. 7:05 gives "7:05" and
            // 13:30 gives "13:30", which the split in onBindDialogView parses back.
            final String newValue = timePicker.getHour() + ":" + String.format("%02d", timePicker.getMinute());
            // Stored only if the change listener accepts it; TimePickerChangeListener accepts
            // every value.
            if (getTimePickerPreference().callChangeListener(newValue)) {
                getTimePickerPreference().persistString(newValue);
            }
        }
    }

    @Override
    public View onCreateDialogView(Context context) {
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;

        // create a time picker centered in the dialog
        timePicker = new TimePicker(getContext());
        // 24-hour mode matches the stored format, which has no AM/PM part.
        timePicker.setIs24HourView(true);
        timePicker.setLayoutParams(params);

        final FrameLayout dialogView = new FrameLayout(getContext());
        dialogView.addView(timePicker);
        return dialogView;
    }

    public final TimePickerPreference getTimePickerPreference() {
        return (TimePickerPreference) getPreference();
    }
}
