package app.config;

import android.content.DialogInterface;
import android.util.Log;

import com.velvanix.android.ltm_app5xx.InstructionFragment;
import com.velvanix.android.ltm_app5xx.SettingsActivity;

/**
 * Same effect as SetIniClickListener and SetIniClickListener2. The settings are applied through
 * setIni before the fragment closes its dialog, for any button.
 */
public class SetIniClickListener3 implements DialogInterface.OnClickListener {

    public final SettingsActivity.InstructionPrompt settingsOwner;
    public final InstructionFragment fragment;

    public SetIniClickListener3(SettingsActivity.InstructionPrompt settingsOwner, InstructionFragment fragment) {
        this.settingsOwner = settingsOwner;
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SettingsActivity activity = settingsOwner.settingsActivity;
        activity.setIni();
        Log.d("ltm-app", "setIni");
        fragment.closeDialog(false, false);
    }
}
