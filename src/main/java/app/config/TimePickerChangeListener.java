/*
 * Passes each new value of the preference, converted with toString, to the bound
 * TimePickerPreference through setTimeValue, and returns true so the change is accepted.
 */
package app.config;

import androidx.preference.Preference;

import com.velvanix.android.ltm_app5xx.TimePickerPreference;

public class TimePickerChangeListener implements Preference.OnPreferenceChangeListener {

    public final TimePickerPreference preference;

    public TimePickerChangeListener(TimePickerPreference preference) {
        this.preference = preference;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        this.preference.setTimeValue(newValue.toString());
        return true;
    }
}
