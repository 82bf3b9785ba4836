/*
 * Both references are fixed at construction. Each click reads settingsOwner.settingsActivity
 * afresh, so whichever activity the callback holds at that moment receives setIni, and only then
 * is a debug line logged and the fragment dismissed.
 */
package app.config;

import android.content.DialogInterface;
import android.util.Log;

import com.velvanix.android.ltm_app5xx.InstructionFragment;
import com.velvanix.android.ltm_app5xx.SettingsActivity;

/**
 * Handles a dialog button by calling setIni on the owning SettingsActivity, then closing the
 * fragment's dialog. The button index is ignored.
 */
public class WrongDownloadFileClickListener implements DialogInterface.OnClickListener {

    public final SettingsActivity.FilePickerCallback settingsOwner;
    public final InstructionFragment fragment;

    public WrongDownloadFileClickListener(SettingsActivity.FilePickerCallback settingsOwner, InstructionFragment fragment) {
        this.settingsOwner = settingsOwner;
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SettingsActivity activity = settingsOwner.settingsActivity;
        // setIni runs before dismiss, so any exception from it skips the dismissal.
        activity.setIni();
        Log.d("ltm-app", "setIni");
        fragment.dismiss();
    }
}
