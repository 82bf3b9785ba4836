package app.config;

import android.os.SystemClock;

import java.io.Serializable;

/**
 * All times are whole seconds of SystemClock.elapsedRealtime(), which restarts at boot. Stored
 * values are only comparable within one boot.
 */
public class BackoffTimer implements Serializable {
    public boolean active;
    public long anchorTime;
    public long elapsedTotal = 0;
    public long lastPing;
    public long lastRequest;
    public int maxAttempts;

    public long marker;
    public int mode;
    public SubTimer primaryTimer;
    public long retryAt = 0;

    public long releaseStamp = 20210401;
    public Stats stats;

    public long pending = 0;
    public long sessionStart;
    public SubTimer secondaryTimer;
    public int errorCount = 0;
    public int stage;
    public long startedAt;
    public long windowEnd;

    public BackoffTimer() {
        this.primaryTimer = new SubTimer();
        this.secondaryTimer = new SubTimer();
        this.stats = new Stats();
        initialize();
        this.marker = 0;
        advanceBackoff(true, 0);
        markStart();
        updateLastRequest();
    }

    public void resetAll() {
        this.primaryTimer.reset();
        this.secondaryTimer.reset();
        this.stats.reset();

        this.marker = 0;
        this.lastRequest = 0;
        this.errorCount = 0;
        this.retryAt = 0;
        this.maxAttempts = 10;
        this.active = false;
        this.sessionStart = now();
        updateLastRequest();

        advanceBackoff(true, 0);
    }

    public void initialize() {
        this.anchorTime = 0;
        this.primaryTimer.reset();
        this.secondaryTimer.reset();
        this.stats.reset();
        this.mode = -1;
        this.stage = 0;

        this.maxAttempts = 10;
        this.active = false;
        this.marker = 0;

        this.elapsedTotal = 0;
        markStart();
        this.sessionStart = now();
        updateLastRequest();

        advanceBackoff(true, 0);
    }

    /**
     * Copies scalar state only. The sub-timers, stats, active, maxAttempts and releaseStamp are
     * left as they were.
     */
    public void copyFrom(BackoffTimer backoffTimer) {
        this.anchorTime = backoffTimer.anchorTime;
        this.mode = backoffTimer.mode;
        this.stage = backoffTimer.stage;
        this.pending = backoffTimer.pending;
        this.marker = backoffTimer.marker;
        this.sessionStart = backoffTimer.sessionStart;
        this.elapsedTotal = backoffTimer.elapsedTotal;
        this.windowEnd = backoffTimer.windowEnd;
        this.lastRequest = backoffTimer.lastRequest;
        this.lastPing = backoffTimer.lastPing;
        this.errorCount = backoffTimer.errorCount;
        this.retryAt = backoffTimer.retryAt;
        this.startedAt = backoffTimer.startedAt;
    }

    // Schedules the next retry (in seconds) with a delay that grows with the error count.
    public boolean advanceBackoff(boolean z, int i) {
        long now = now();
        // A success clears the backoff; nothing is scheduled.
        if (z) {
            this.errorCount = 0;
            this.retryAt = 0;
            return false;
        }
        int i2 = this.errorCount;
        // The first failure only arms a 58 s wait and reports false.
        if (i2 <= 0) {
            this.errorCount = 1;
            this.retryAt = now + 58;
            return false;
        } else if (now >= this.retryAt) {
            int i3 = i2 + 1;
            this.errorCount = i3;
            long j = 58;
            // With i >= 2 the delays run 58 s, then 118 s, and the count is held at 3.
            if (i >= 2) {
                if (i3 != 1 && i3 != 2) {
                    this.errorCount = 3;
                    j = 118;
                }
            } else {
                // Otherwise counts 2 to 5 give 58, 118, 178 and 298 s. From 6 on, the count stays
                // at 6 with 478 s.
                if (i3 != 1) {
                    if (i3 != 2) {
                        if (i3 != 3) {
                            if (i3 != 4) {
                                if (i3 != 5) {
                                    this.errorCount = 6;
                                    j = 478;
                                } else {
                                    j = 298;
                                }
                            } else {
                                j = 178;
                            }
                        } else {
                            j = 118;
                        }
                    }
                }
            }
            this.retryAt = j + now;
            return true;
        } else {
            return false;
        }
    }

    public long getElapsedTotal() {
        return this.elapsedTotal;
    }

    public void markStart() {
        this.startedAt = now();
    }

    public long elapsedMinutes() {
        long j = this.startedAt;
        if (j > 0) {
            // Rounds up to whole minutes: 61 s gives (61 + 59) / 60 = 2.
            return (((now() - j) + 60) - 1) / 60;
        }
        return 0;
    }

    public long now() {
        return SystemClock.elapsedRealtime() / 1000;
    }

    public boolean shouldPing(int i) {
        // i is in minutes. i <= 0 disables pinging and clears lastPing.
        if (i <= 0) {
            this.lastPing = 0;
            return false;
        }
        long now = now();
        // The 10 s slack lets a check come slightly early. With i = 1 and lastPing = 100 it fires
        // from now = 151, because the comparison is strict.
        if (this.lastPing + (i * 60) < now + 10) {
            this.lastPing = now;
            return true;
        }
        return false;
    }

    public boolean tryRequest(int i) {
        if (i <= 0) {
            return false;
        }
        long now = now();
        // Unlike shouldPing this uses <=, so with lastRequest = 100 and i = 1 it fires from now =
        // 150. i <= 0 leaves lastRequest untouched.
        if (this.lastRequest + (i * 60) <= now + 10) {
            this.lastRequest = now;
            return true;
        }
        return false;
    }

    public void updateLastRequest() {
        this.lastRequest = now();
    }
}
