/*
 * After a start delay, runs rounds that rescan USB devices and, while a device is connected with
 * fewer than two serial devices, run one controller pass, then wait before the next round. Each
 * runPass gets the passState from the round before, and its result is stored back on MainActivity
 * for the next round. The controller object is the lock held for passes and for the weekly switch
 * fields. Any exception outside the device refresh ends the loop for good.
 */
package app.config;

import android.text.format.DateUtils;

import com.velvanix.android.ltm_app5xx.MainActivity;

/**
 * Background loop that keeps running BPH passes while a device is connected.
 */
public class BphWorker implements Runnable {

    public final MainActivity mainActivity;

    public BphWorker(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void run() {
        int sleepCount;
        long startTime = 0;
        boolean isRunning = true;
        try {
            // Waits 1531 ms before the first round. An interrupt here stops the worker before
            // the loop starts.
            Thread.sleep(1531);
        } catch (Exception e) {
            isRunning = false;
        }
        startTime = System.currentTimeMillis();
        // startTime becomes 0 only in the catch below, together with isRunning, so both conditions
        // end the loop at the same point.
        while (isRunning && startTime != 0) {
            try {
                try {
                    // A failing refresh is swallowed so the round goes on; exceptions from any
                    // later step reach the outer catch and stop the worker.
                    mainActivity.refreshDevices();
                } catch (Exception e) {
                }
                mainActivity.prefs.getBoolean("developer_mode", false);
                mainActivity.scanUsbDevices(1027, 24577, true);
                // Seconds to wait before the next round: 2 with no device or a conflict, 59 after
                // a pass in a non-zero mode, 1 when uartPermitted is 0.
                sleepCount = 2;
                if (mainActivity.deviceConnected) {
                    // Two or more serial devices count as a conflict: the message is shown, no
                    // pass runs, and the round waits the default 2 seconds.
                    if (mainActivity.uartCount >= 2) {
                        MainActivity.showMessage(mainActivity, "LTM - SYSTEM CONFLICT - UNEXPECTED SERIAL DEVICE.");
                    } else {
                        // Code that also locks the controller cannot interleave with setStatus and
                        // runPass here, or with the switch fields below.
                        synchronized (mainActivity.controller) {
                            if (mainActivity.settings.debugLevel >= 1 && mainActivity.uartPermitted != 0) {
                                MainActivity.logDebug(mainActivity, "");
                                // The number is startTime, which is the same on every pass of this
                                // worker.
                                MainActivity.logDebug(mainActivity, "LTM - BPH #" + startTime);
                            }
                            mainActivity.controller.setStatus(mainActivity.lavaSerialNumber, mainActivity.uartHash);
                            mainActivity.passState = mainActivity.controller.runPass(mainActivity.uartPermitted, mainActivity.passState);
                        }
                        if (mainActivity.uartPermitted != 0) {
                            sleepCount = 59;
                        } else {
                            mainActivity.controller.resetRanTime();
                            sleepCount = 1;
                        }
                    }
                }
                // Waits in 1-second steps, so 59 gives about 59 s; an interrupt throws here and
                // the outer catch shuts the worker down.
                while (sleepCount != 0 && isRunning) {
                    Thread.sleep(1000);
                    sleepCount--;
                }
                // The deadline moves a week ahead before the mode check, so it advances even when
                // weeklyEventMode is below 1.
                if (System.currentTimeMillis() > mainActivity.nextRestartTime && isRunning) {
                    // Next event one week later
                    mainActivity.nextRestartTime = System.currentTimeMillis() + DateUtils.WEEK_IN_MILLIS;
                    if (mainActivity.settings.weeklyEventMode >= 1) {
                        synchronized (mainActivity.controller) {
                            mainActivity.weeklyEventCount++;
                            mainActivity.controller.switchTime = System.currentTimeMillis() / 1000L;
                            mainActivity.controller.switchCount = mainActivity.weeklyEventCount;
                            mainActivity.controller.switchInfoValid = true;
                        }
                        MainActivity.showMessage(mainActivity, "");
                        Thread.sleep(1000);
                    }
                }
            } catch (Exception e) {
                // A failing log write is ignored so that the shutdown below still happens.
                if (mainActivity.settings.debugLevel >= 1) {
                    try {
                        mainActivity.logger.writeEntry("LTM - BPH SHUTDOWN");
                    } catch (Exception e2) {
                    }
                }
                startTime = 0;
                isRunning = false;
            }
        }
    }
}
