/*
 * Click handler that saves the settings of the given SettingsActivity and then withdraws its apply
 * button.
 */
package app.config;

import android.view.View;

import com.velvanix.android.ltm_app5xx.SettingsActivity;

public class ApplyButtonClickListener implements View.OnClickListener {

    public final SettingsActivity settingsActivity;

    public ApplyButtonClickListener(SettingsActivity settingsActivity) {
        this.settingsActivity = settingsActivity;
    }

    /**
     * Writes the INI file first, then hides and disables the apply button. hasUnsavedChanges is
     * static, so clearing it affects every SettingsActivity.
     */
    @Override
    public void onClick(View v) {
        // If writeIniFile throws, the lines below never run, so the button stays usable and
        // hasUnsavedChanges stays true.
        settingsActivity.writeIniFile();
        settingsActivity.applyButton.setEnabled(false);
        settingsActivity.applyButton.setVisibility(View.INVISIBLE);
        SettingsActivity.hasUnsavedChanges = false;
    }
}
