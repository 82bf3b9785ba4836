package app.config;

import android.os.SystemClock;

import java.io.Serializable;

/**
 * Tracks whether an interval has elapsed since the first call with the same key,
 * measured with {@code SystemClock.elapsedRealtime()}.
 */
public class IntervalTimer implements Serializable {

    /**
     * reset() clears lastKey and lastTime but leaves elapsed, so getElapsed keeps the last
     * computed value until the next check.
     */
    public long lastKey;
    public long lastTime;
    public long elapsed;

    public IntervalTimer() {
        reset();
    }

    public void reset() {
        lastKey = 0L;
        lastTime = 0L;
    }

    /**
     * @param key          the key the interval belongs to
     * @param intervalMins interval length in minutes, {@code 0} disables the check
     * @return {@code 1} if the interval has elapsed since the last key change,
     *         {@code 0} otherwise
     */
    public int check(long key, long intervalMins) {
        int needsCheck = 0;
        // With intervalMins 0 the call returns 0 and leaves every field as it was.
        if (intervalMins != 0) {
            // Example: 5 minutes gives 300 s, and the call returns 1 only once more than 300 s
            // have passed, from 301 s on.
            long intervalSecs = intervalMins * 60L;
            long nowSecs = SystemClock.elapsedRealtime() / 1000L;
            // A time earlier than the stored start, as when elapsedRealtime restarts after a
            // reboot, restarts the interval just like a new key. With no start yet, as after
            // construction or reset, the interval starts here whatever the key.
            if (lastTime == 0L || nowSecs < lastTime || lastKey != key) {
                lastKey = key;
                lastTime = nowSecs;
                elapsed = 0L;
            } else {
                elapsed = nowSecs - lastTime;
            }
            if (elapsed > intervalSecs) {
                needsCheck = 1;
            }
        }
        return needsCheck;
    }

    public long getElapsed() {
        return elapsed;
    }
}
