/*
 * Sends action 103 to the MainActivity held by the DocumentTreeCallback on any dismissal of the
 * dialog, the same action that ActivityDismissListener sends.
 */
package app.config;

import android.content.DialogInterface;

import com.velvanix.android.ltm_app5xx.MainActivity;

public class DialogDismissListener implements DialogInterface.OnDismissListener {

    public final MainActivity.DocumentTreeCallback launcher;

    public DialogDismissListener(MainActivity.DocumentTreeCallback launcher) {
        this.launcher = launcher;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        launcher.mainActivity.onResult(103);
    }
}
