/*
 * A click takes the SettingsActivity from the stored FilePickerCallback at that moment, calls
 * setIni on it, writes a debug log line and then dismisses the stored InstructionFragment.
 */
package app.config;

import android.content.DialogInterface;
import android.util.Log;

import com.velvanix.android.ltm_app5xx.InstructionFragment;
import com.velvanix.android.ltm_app5xx.SettingsActivity;

/**
 * Same effect as WrongDownloadFileClickListener and WrongContentsFileClickListener. The picker is
 * opened again through setIni before the fragment closes its dialog, for any button.
 */
public class WrongRootFileClickListener implements DialogInterface.OnClickListener {

    public final SettingsActivity.FilePickerCallback settingsOwner;
    public final InstructionFragment fragment;

    public WrongRootFileClickListener(SettingsActivity.FilePickerCallback settingsOwner, InstructionFragment fragment) {
        this.settingsOwner = settingsOwner;
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SettingsActivity activity = settingsOwner.settingsActivity;
        // If setIni throws, both the log line and the dismissal are skipped and the dialog stays
        // up.
        activity.setIni();
        Log.d("ltm-app", "setIni");
        fragment.dismiss();
    }
}
