package app.config;

import android.content.DialogInterface;

import com.velvanix.android.ltm_app5xx.MainActivity;

/**
 * Any dismissal of the dialog, by button or otherwise, sends action 103 to
 * MainActivity.onResult.
 */
public class ActivityDismissListener implements DialogInterface.OnDismissListener {

    public final MainActivity mainActivity;

    public ActivityDismissListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        mainActivity.onResult(103);
    }
}
