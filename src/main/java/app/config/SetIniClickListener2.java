package app.config;

import android.content.DialogInterface;
import android.util.Log;

import com.velvanix.android.ltm_app5xx.InstructionFragment;
import com.velvanix.android.ltm_app5xx.SettingsActivity;

/**
 * Behaves exactly like SetIniClickListener: setIni runs first, then the instruction dialog closes
 * with both flags false, whatever button index arrives.
 */
public class SetIniClickListener2 implements DialogInterface.OnClickListener {

    public final SettingsActivity.InstructionPrompt settingsOwner;
    public final InstructionFragment fragment;

    public SetIniClickListener2(SettingsActivity.InstructionPrompt settingsOwner, InstructionFragment fragment) {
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
