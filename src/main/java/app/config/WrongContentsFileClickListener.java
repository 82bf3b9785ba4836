/*
 * At click time, reaches the SettingsActivity through the settingsActivity field of the stored
 * FilePickerCallback, calls setIni there, logs under the "ltm-app" tag and dismisses the stored
 * InstructionFragment.
 */
package app.config;

import android.content.DialogInterface;
import android.util.Log;

import com.velvanix.android.ltm_app5xx.InstructionFragment;
import com.velvanix.android.ltm_app5xx.SettingsActivity;

/**
 * Behaves exactly like WrongDownloadFileClickListener: setIni runs first, then the instruction
 * dialog closes, whatever button index arrives.
 */
public class WrongContentsFileClickListener implements DialogInterface.OnClickListener {

    public final SettingsActivity.FilePickerCallback settingsOwner;
    public final InstructionFragment fragment;

    public WrongContentsFileClickListener(SettingsActivity.FilePickerCallback settingsOwner, InstructionFragment fragment) {
        this.settingsOwner = settingsOwner;
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SettingsActivity activity = settingsOwner.settingsActivity;
        activity.setIni();
        Log.d("ltm-app", "setIni");
        // Dismissing comes last, so an exception thrown by setIni leaves the dialog open.
        fragment.dismiss();
    }
}
