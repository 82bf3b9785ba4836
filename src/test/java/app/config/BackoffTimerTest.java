/*
 * Moves Robolectric's system clock only through advance, so every interval these timers report is
 * checked to the exact second on both sides. The tests that build a time-based timer first advance
 * 1000 s, so nothing starts at clock zero.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The timers and detectors the pass relies on: ethernet backoff, heartbeat and log intervals,
 * the low-level/low-voltage detector (SampleTracker) and the slow-charge detector (IntervalTimer).
 */
@RunWith(RobolectricTestRunner.class)
public class BackoffTimerTest {

    private static void advance(long seconds) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
    }

    // After the arming failure, a reset is due after each wait and not a second before.
    private static void assertWaits(BackoffTimer timer, int mode, long... waits) {
        // The first failure only arms the backoff, so the first listed wait is timed from this
        // arming call and each later one from the reset that came before it.
        assertFalse(timer.checkEthernet(false, mode));
        for (long wait : waits) {
            advance(wait - 1);
            assertFalse(timer.checkEthernet(false, mode));
            advance(1);
            assertTrue(timer.checkEthernet(false, mode));
        }
    }

    @Test
    public void ethernetBackoffGrowsThenHoldsAndASuccessClearsIt() {
        advance(1000);
        BackoffTimer timer = new BackoffTimer();
        assertWaits(timer, 1, 58, 58, 118, 178, 298, 478, 478);
        // A connected result returns false and clears the backoff, so the next failure only arms
        // it again.
        assertFalse(timer.checkEthernet(true, 1));
        // After the clear the waits restart at 58 s instead of continuing from 478, and in mode 2
        // they stop growing at 118.
        assertWaits(timer, 2, 58, 58, 118, 118);
    }

    @Test
    public void heartbeatAndLogBecomeDueAfterTheirIntervals() {
        advance(1000);
        BackoffTimer timer = new BackoffTimer();
        assertTrue(timer.isHeartbeatDue(1));
        assertFalse(timer.isLogDue(1));
        advance(50);
        assertTrue(timer.isLogDue(1));
        // At 50 s the log falls due while the heartbeat does not; the heartbeat comes due at 51 s.
        assertFalse(timer.isHeartbeatDue(1));
        advance(1);
        assertTrue(timer.isHeartbeatDue(1));
        advance(600);
        // With 0, neither is reported due 601 s after the last heartbeat.
        assertFalse(timer.isHeartbeatDue(0));
        assertFalse(timer.isLogDue(0));
    }

    @Test
    public void sampleTrackerEndsAfterThreeReadingsBelowTheCutoffOnceFlagged() {
        SampleTracker tracker = new SampleTracker();
        // -1 comes back for a level of 0 and for an offset of 50, which puts the cutoff at 45 - 50
        // = -5.
        assertEquals(-1, tracker.check(0, 45, 10));
        assertEquals(-1, tracker.check(50, 45, 50));
        // Below the cutoff (35) before three readings at or above 45: nothing ends.
        for (int i = 0; i < 3; i++) {
            assertEquals(0, tracker.check(30, 45, 10));
        }
        // 50, 48 and 45 are three readings at or above 45 and flag the tracker. 34 and 30 are the
        // first two below 45 - 10 = 35, so 20 is the third and returns 1.
        for (int level : new int[]{50, 48, 45, 34, 30}) {
            assertEquals(0, tracker.check(level, 45, 10));
        }
        assertEquals(1, tracker.check(20, 45, 10));
        // The end is reported once, and the next low reading gives 0.
        assertEquals(0, tracker.check(20, 45, 10));
    }

    @Test
    public void intervalTimerFiresWhenTheLevelStaysPastTheInterval() {
        advance(1000);
        IntervalTimer timer = new IntervalTimer();
        assertEquals(0, timer.check(60, 5));
        advance(300);
        assertEquals(0, timer.check(60, 5));
        advance(1);
        // At 300 s the result is still 0 and at 301 s it is 1, so five minutes fires only once
        // strictly more than 300 s have passed, and getElapsed reports those 301 s.
        assertEquals(1, timer.check(60, 5));
        assertEquals(301, timer.getElapsed());
        // A new level restarts the interval; 0 minutes disables the check.
        assertEquals(0, timer.check(61, 5));
        advance(400);
        assertEquals(0, timer.check(61, 0));
    }
}
