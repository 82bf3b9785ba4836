/*
 * Edits a NumberPickerPreference with a NumberPicker centered in the dialog. onCreateDialogView
 * builds the picker. onBindDialogView then applies the preference's range and wrap flag and loads
 * the stored value. onDialogClosed writes the picked value back only when the positive button
 * closed the dialog and the change listener accepts the value.
 */
package com.velvanix.android.ltm_app5xx;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceManager;

public class NumberPickerDialogFragmentCompat extends PreferenceDialogFragmentCompat {

    public NumberPicker numberPicker;

    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // numberPicker is created in onCreateDialogView, which the framework calls before this
        // method, so that order must be kept.
        numberPicker.setMinValue(getNumberPickerPreference().minValue);
        numberPicker.setMaxValue(getNumberPickerPreference().maxValue);
        numberPicker.setWrapSelectorWheel(getNumberPickerPreference().wrapSelectorWheel);
        // reload the stored value and show it
        NumberPickerPreference preference = getNumberPickerPreference();
        preference.value = PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                .getInt(preference.getKey(), -1);
        // Writes back the persisted int, falling back to the value just read, which is -1 when the
        // key has no entry.
        preference.persistInt(preference.getPersistedInt(preference.value));
        numberPicker.setValue(preference.value);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // When the user selects "OK", persist the new value
        if (positiveResult) {
            // Clearing focus commits any number typed into the picker's text field before getValue
            // reads it.
            numberPicker.clearFocus();
            final int newValue = numberPicker.getValue();
            if(getNumberPickerPreference().callChangeListener(newValue)) {
                getNumberPickerPreference().persistInt(newValue);
            }
        }
    }

    public static NumberPickerDialogFragmentCompat newInstance(String key) {
        final NumberPickerDialogFragmentCompat fragment = new NumberPickerDialogFragmentCompat();
        final Bundle b = new Bundle(1);
        // PreferenceDialogFragmentCompat finds its preference through the "key" argument, so this
        // name must stay.
        b.putString("key", key);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public View onCreateDialogView(Context context) {
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;

        // create a number picker centered in the dialog
        numberPicker = new NumberPicker(getContext());
        numberPicker.setLayoutParams(params);

        final FrameLayout dialogView = new FrameLayout(getContext());
        dialogView.addView(numberPicker);
        return dialogView;
    }

    public final NumberPickerPreference getNumberPickerPreference() {
        return (NumberPickerPreference) getPreference();
    }
}
