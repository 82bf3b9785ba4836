package com.velvanix.android.ltm_app5xx;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceManager;

/**
 * List dialog with a help button in place of OK. It only works with ListPreferenceWithHelp, since
 * getListPreference casts to it. entries and entryValues are static, so all instances share them
 * and they must be filled before the dialog opens.
 */
public class ListPreferenceDialogFragmentCompat extends PreferenceDialogFragmentCompat {

    // Index of the selected list item, -1 if none
    public int clickedIndex;

    // List item entries
    public static CharSequence[] entries;

    // List item entry values
    public static CharSequence[] entryValues;

    @Override
    public void onDialogClosed(boolean positiveResult) {

        // The dialog has no positive button, so a closed dialog stores the selected
        // entry if the change listener accepts it
        if (!positiveResult) {
            // clickedIndex is -1 when nothing is checked, which keeps the array from being indexed
            // with it.
            if (clickedIndex >= 0 && getListPreference().callChangeListener(entryValues[clickedIndex])) {
                ListPreferenceWithHelp listPreference = getListPreference();
                listPreference.value = (String) entryValues[clickedIndex];
                listPreference.setValue(listPreference.value);
            }
        }
    }

    @Override
    public void onPrepareDialogBuilder(AlertDialog.Builder builder) {

        // We want a radio list, and the current value should be selected
        ListPreferenceWithHelp listPreference = getListPreference();
        // Reads the persisted value so the checked item matches storage. It is null for a key
        // never written, which leaves nothing checked.
        listPreference.value = PreferenceManager.getDefaultSharedPreferences(listPreference.getContext())
                .getString(listPreference.getKey(), null);
        int selected_index = -1;
        if (listPreference.value != null && entryValues != null) {
            // Scans from the end, so with duplicate entry values the last match wins.
            for (int i = entryValues.length - 1; i >= 0; i--) {
                if (TextUtils.equals(entryValues[i].toString(), listPreference.value)) {
                    selected_index = i;
                    break;
                }
            }
        }
        // Seeding with the current selection means closing without a tap stores the same value
        // again.
        clickedIndex = selected_index;

        builder.setSingleChoiceItems(entries, selected_index, this);
        // The neutral button opens the help page, the positive button is removed
        builder.setNeutralButton(getListPreference().helpTitle, this);
        builder.setPositiveButton(null, null);
    }

    /**
     * Helper to get the list preference
     *
     * @return The current preference in use
     */
    public final ListPreferenceWithHelp getListPreference() {
        return (ListPreferenceWithHelp) getPreference();
    }

    /**
     * Handle the click on the list items and the help button
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
        switch (which) {
            case DialogInterface.BUTTON_NEUTRAL: // help
                SettingsActivity.instance.loadIni();
                Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(getListPreference().helpUrl));
                getContext().startActivity(viewIntent);
                break;
            default:
                // list selection, any item
                if (which >= 0) {
                    clickedIndex = which;
                }
                break;
        }
        // Every click dismisses, which runs onDialogClosed with positiveResult false, so one tap
        // on an item both selects and saves it.
        dismiss();
    }
}
