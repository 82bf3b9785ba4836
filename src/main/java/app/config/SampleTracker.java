package app.config;

import java.io.Serializable;

/**
 * Tracks the last readings and decides whether a pass-terminating event occurred.
 */
public class SampleTracker implements Serializable {

    public long count = 0L;
    public long last = 0L;
    public long previous = 0L;
    public boolean flagged = false;

    public void reset() {
        last = 0L;
        previous = 0L;
        flagged = false;
        count = 0L;
    }

    /**
     * Evaluates a single reading against the configured limits, advancing
     * the held-sample state accordingly.
     *
     * @param value  reading, must be > 0
     * @param endPt  configured endpoint
     * @param limit  allowed drop below the endpoint
     * @return {@code 1} if the pass should end, {@code 0} if it should continue,
     *         {@code -1} if the arguments are invalid
     */
    public int check(long value, long endPt, long limit) {
        int markSweepStart = 0;

        // limit may equal endPt but not exceed it, so the cutoff stays between 0 and endPt.
        if (value <= 0 || endPt < 0 || limit < 0 || limit > endPt) {
            return -1;
        }

        // Example: endPt 100 and limit 10 give cutoff 90. Three readings of 100 or more set
        // flagged, and a later run of three readings below 90 ends the pass.
        long endPointCutoff = endPt - limit;

        // Check for held samples (need at least 3 readings)
        count = count + 1;
        if (count >= 3) {
            // If all 3 last readings are below endPointCutoff, end the sweep
            if (value < endPointCutoff &&
                last < endPointCutoff &&
                previous < endPointCutoff &&
                flagged) {
                markSweepStart = 1;
            }
            // If all 3 last readings are at or above endPt, start marking the sweep
            if (value >= endPt &&
                last >= endPt &&
                previous >= endPt) {
                flagged = true;
            }
        }
        // Shifted only after both checks, so during the checks last and previous are the two
        // readings before value.
        previous = last;
        last = value;

        // An end needs flagged from an earlier call, because one window can't be both at or above
        // endPt and below the cutoff.
        if (flagged && markSweepStart == 1) {
            flagged = false;
            count = 0;
            return 1;
        }
        return 0;
    }
}
