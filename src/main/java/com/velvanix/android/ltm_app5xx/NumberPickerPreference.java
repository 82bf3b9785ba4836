/*
 * Integer preference edited through a number picker dialog, with its range and wrap behaviour
 * taken from styled attributes. Every constructor runs initAttributes, which reads the range,
 * loads the stored value and installs a change listener that copies each accepted value into the
 * summary. NumberPickerDialogFragmentCompat reads minValue, maxValue and wrapSelectorWheel from
 * here and persists the picked value.
 */
package com.velvanix.android.ltm_app5xx;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

public class NumberPickerPreference extends DialogPreference {

    public int minValue, maxValue, value;
    public boolean wrapSelectorWheel = true;

    public NumberPickerPreference(Context context) {
        super(context);
        initAttributes(context, null, 0, 0);
    }
    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0, 0);
    }
    public NumberPickerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr, 0);
    }
    public NumberPickerPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs, defStyleAttr, defStyleRes);
    }

    public final void initAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // get style attributes
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumberPickerPreference, defStyleAttr, defStyleRes);
        // Missing attributes give a range of 30 to 100 without wrapping; the wrapSelectorWheel
        // field initializer is always overwritten here.
        maxValue = a.getInteger(R.styleable.NumberPickerPreference_maxValue, 100);
        minValue = a.getInteger(R.styleable.NumberPickerPreference_minValue, 30);
        wrapSelectorWheel = a.getBoolean(R.styleable.NumberPickerPreference_wrapSelectorWheel, false);
        a.recycle();
        // The key is already set by the superclass constructor from the attributes; with no stored
        // entry, value is -1 and the summary reads "-1".
        value = PreferenceManager.getDefaultSharedPreferences(context).getInt(getKey(), -1);
        persistInt(getPersistedInt(value));
        setSummary(Integer.toString(value));
        // show each new value in the summary
        setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                setSummary(newValue.toString());
                // Returning true lets the dialog fragment go on to persist the new value.
                return true;
            }
        });
        setPositiveButtonText("Set");
        setNegativeButtonText("Cancel");
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Reads android:defaultValue as an int; Preference passes the result to onSetInitialValue.
        return a.getInteger(index, -1);
    }

    @Override
    public void onSetInitialValue(Object defaultValue) {
        // Reapplies the value read at construction. A declared default comes only while nothing
        // is stored, and then takes its place.
        if (defaultValue != null) {
            value = (Integer) defaultValue;
            setSummary(Integer.toString(value));
        }
        // Example: with nothing stored and a default of 50, value becomes 50, the summary reads
        // "50" and 50 is written; with 70 stored and no default, 70 is written back unchanged.
        persistInt(getPersistedInt(value));
    }

    // Overridden so that NumberPickerDialogFragmentCompat, in this package, may call them.
    @Override
    protected boolean persistInt(int value) {
        return super.persistInt(value);
    }

    @Override
    protected int getPersistedInt(int defaultReturnValue) {
        return super.getPersistedInt(defaultReturnValue);
    }

}
