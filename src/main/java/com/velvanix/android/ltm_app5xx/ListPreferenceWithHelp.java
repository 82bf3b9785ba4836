/*
 * A list preference with extra public fields for its list dialog fragment: value mirrors the
 * stored choice, helpTitle labels the neutral button, and helpUrl is opened by a view intent when
 * that button is pressed.
 */
package com.velvanix.android.ltm_app5xx;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

public class ListPreferenceWithHelp extends ListPreference {

    public String value, helpTitle = "Help", helpUrl = "http://www.google.com";

    public ListPreferenceWithHelp(Context context) {
        super(context);
    }

    public ListPreferenceWithHelp(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListPreferenceWithHelp(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ListPreferenceWithHelp(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

}
