/*
 * Tracks timing on a seconds clock taken from SystemClock.elapsedRealtime: a retry backoff,
 * heartbeat and log-request intervals, and a session start, along with charge-related counters and
 * three detectors. checkEthernet drives the backoff through errorCount and retryAt. isHeartbeatDue
 * and isLogDue are polled, and each moves its own timestamp forward when it fires. clear restarts
 * the whole session, while resetAll keeps backupTime, cycleIndex, fullCycleCount, passCount and
 * startedAt, and neither touches ethernetResets. copyFrom moves another instance's state into this
 * one.
 */
package app.config;

import android.os.SystemClock;

import java.io.Serializable;

public class BackoffTimer implements Serializable {
    public boolean fullChargeCycle;
    public long backupTime;
    public long passCount = 0;
    public long lastPing;
    public long lastRequest;
    public int overchargeCount;

    public long consecutiveEthernetResets;
    public int cycleIndex;
    public SampleTracker levelDetector;
    /**
     * Deadline on the now() clock. Zero means no retry is pending.
     */
    public long retryAt = 0;

    public long version = 20210401;
    public IntervalTimer slowChargeDetector;

    public long ethernetResets = 0;
    public long sessionStart;
    public SampleTracker voltageDetector;
    /**
     * Consecutive failures seen by checkEthernet. It stays between 0 and 6, or at most 3 when
     * resetMode >= 2.
     */
    public int errorCount = 0;
    public int fullCycleCount;
    public long startedAt;
    public long windowEnd;

    public BackoffTimer() {
        // The detectors must exist before clear() runs, because clear resets them and would throw
        // NullPointerException on null fields.
        this.levelDetector = new SampleTracker();
        this.voltageDetector = new SampleTracker();
        this.slowChargeDetector = new IntervalTimer();
        clear();
        this.consecutiveEthernetResets = 0;
        checkEthernet(true, 0);
        markStart();
        touch();
    }

    public void resetAll() {
        this.levelDetector.reset();
        this.voltageDetector.reset();
        this.slowChargeDetector.reset();

        this.consecutiveEthernetResets = 0;
        this.lastRequest = 0;
        this.errorCount = 0;
        this.retryAt = 0;
        // Both resetAll and clear put overchargeCount back to 10, not 0.
        this.overchargeCount = 10;
        this.fullChargeCycle = false;
        this.sessionStart = now();
        touch();

        // A successful check zeroes errorCount and retryAt, so any pending backoff is dropped.
        checkEthernet(true, 0);
    }

    public void clear() {
        this.backupTime = 0;
        this.levelDetector.reset();
        this.voltageDetector.reset();
        this.slowChargeDetector.reset();
        // cycleIndex -1 marks that no cycle has started.
        this.cycleIndex = -1;
        this.fullCycleCount = 0;

        this.overchargeCount = 10;
        this.fullChargeCycle = false;
        this.consecutiveEthernetResets = 0;

        this.passCount = 0;
        markStart();
        this.sessionStart = now();
        touch();

        checkEthernet(true, 0);
    }

    /**
     * Copies everything read after a restore, the detectors included; only version is left as
     * it was.
     */
    public void copyFrom(BackoffTimer backoffTimer) {
        this.backupTime = backoffTimer.backupTime;
        this.cycleIndex = backoffTimer.cycleIndex;
        this.fullCycleCount = backoffTimer.fullCycleCount;
        this.ethernetResets = backoffTimer.ethernetResets;
        this.consecutiveEthernetResets = backoffTimer.consecutiveEthernetResets;
        this.sessionStart = backoffTimer.sessionStart;
        this.passCount = backoffTimer.passCount;
        this.windowEnd = backoffTimer.windowEnd;
        this.lastRequest = backoffTimer.lastRequest;
        this.lastPing = backoffTimer.lastPing;
        this.errorCount = backoffTimer.errorCount;
        this.retryAt = backoffTimer.retryAt;
        this.startedAt = backoffTimer.startedAt;
        this.overchargeCount = backoffTimer.overchargeCount;
        this.fullChargeCycle = backoffTimer.fullChargeCycle;
        // The detectors are assigned by reference, so afterwards this object and the source share
        // the same tracker instances.
        this.levelDetector = backoffTimer.levelDetector;
        this.voltageDetector = backoffTimer.voltageDetector;
        this.slowChargeDetector = backoffTimer.slowChargeDetector;
    }

    // Schedules the next retry (in seconds) with a delay that grows with the error count.
    public boolean checkEthernet(boolean success, int resetMode) {
        long now = now();
        if (success) {
            this.errorCount = 0;
            this.retryAt = 0;
            return false;
        }
        int errors = this.errorCount;
        // The first failure only arms a 58 s wait and returns false. Later failures are counted
        // only once retryAt has passed, and failures before then return false with no change.
        if (errors <= 0) {
            this.errorCount = 1;
            this.retryAt = now + 58;
            return false;
        } else if (now >= this.retryAt) {
            int count = errors + 1;
            this.errorCount = count;
            long delay = 58;
            // With resetMode >= 2 the delays run 58 s, then 118 s, and the count is held at 3.
            if (resetMode >= 2) {
                if (count != 1 && count != 2) {
                    this.errorCount = 3;
                    delay = 118;
                }
            } else {
                // errorCount is at least 1 here, so count starts at 2. Counts 2, 3, 4 and 5 give
                // 58, 118, 178 and 298 s. Any higher count is clamped to 6 with 478 s, so the
                // delay stops growing.
                if (count != 1) {
                    if (count != 2) {
                        if (count != 3) {
                            if (count != 4) {
                                if (count != 5) {
                                    this.errorCount = 6;
                                    delay = 478;
                                } else {
                                    delay = 298;
                                }
                            } else {
                                delay = 178;
                            }
                        } else {
                            delay = 118;
                        }
                    }
                }
            }
            this.retryAt = delay + now;
            // True means a new, longer wait was just scheduled after a repeated failure.
            return true;
        } else {
            return false;
        }
    }

    public long getPassCount() {
        return this.passCount;
    }

    public void markStart() {
        this.startedAt = now();
    }

    // Seconds since markStart; negative after a reboot, as elapsedRealtime restarts.
    public long getUptimeSeconds() {
        return now() - this.startedAt;
    }

    public long elapsedMinutes() {
        long j = this.startedAt;
        if (j > 0) {
            // Ceiling division into minutes: 60 s gives 1, 61 s gives (61 + 59) / 60 = 2. If
            // startedAt is 0 or below, the result is 0.
            return (((now() - j) + 60) - 1) / 60;
        }
        return 0;
    }

    public long now() {
        // elapsedRealtime counts milliseconds since boot, deep sleep included, so the values are
        // immune to wall-clock changes.
        return SystemClock.elapsedRealtime() / 1000;
    }

    public boolean isHeartbeatDue(int i) {
        if (i <= 0) {
            // Setting lastPing to 0 makes a later positive interval fire as soon as now + 10
            // exceeds i * 60.
            this.lastPing = 0;
            return false;
        }
        long now = now();
        // The comparison is strict, so with lastPing = 100 and i = 1 it fires from now = 151. The
        // 10 s slack lets a poll slightly early still count.
        if (this.lastPing + (i * 60) < now + 10) {
            this.lastPing = now;
            return true;
        }
        return false;
    }

    public boolean isLogDue(int i) {
        if (i <= 0) {
            return false;
        }
        long now = now();
        // Unlike isHeartbeatDue this uses <=, so with lastRequest = 100 and i = 1 it fires from now =
        // 150. i <= 0 leaves lastRequest untouched.
        if (this.lastRequest + (i * 60) <= now + 10) {
            this.lastRequest = now;
            return true;
        }
        return false;
    }

    public void touch() {
        // Restarts the isLogDue interval from the current second.
        this.lastRequest = now();
    }
}
