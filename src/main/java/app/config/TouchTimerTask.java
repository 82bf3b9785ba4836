package app.config;

import android.util.Log;

import com.velvanix.android.ltm_app5xx.MainActivity;

import java.util.TimerTask;

/**
 * Runs on the Timer's background thread. It cancels and drops MainActivity's touch timer and sets
 * tapCount back to 0.
 */
public class TouchTimerTask extends TimerTask {

    public final MainActivity mainActivity;

    public TouchTimerTask(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void run() {

        Log.d("ltm-app","touch timer end");
        mainActivity.tapTimer.cancel();
        mainActivity.tapTimer = null;
        mainActivity.tapCount = 0;
    }
}
