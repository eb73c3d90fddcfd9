/*
 * Exercises the static TimerTable directly. A timer expires once its period has passed since its
 * start time, and stays expired until it is set again. A start of zero or a Long.MAX_VALUE period
 * keeps it from expiring.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Timer expiry as the SessionCore loop and the key-repeat thread use it. */
public class TimerTableTest {

    @Test
    public void timersExpireAfterTheirPeriodOnly() {
        long now = System.currentTimeMillis();
        TimerTable.setPeriod(1, 1000L);
        // The timer started 1500 ms ago with a 1000 ms period, so the elapsed time exceeds the
        // period and it reports expired.
        TimerTable.setTimer(1, now - 1500L);
        assertTrue(TimerTable.isExpired(1));
        assertTrue("stays expired until reset", TimerTable.isExpired(1));
        TimerTable.setTimer(1, now);
        // This is reset so that the bound checked below can only come from this call of isExpired,
        // which lowers it to the time left.
        TimerTable.nextWakeMillis = Long.MAX_VALUE;
        assertFalse(TimerTable.isExpired(1));
        assertTrue("the loop waits no longer than the time left", TimerTable.nextWakeMillis <= 1000L);
        TimerTable.setTimer(1, 0L);
        assertFalse("a stopped timer never expires", TimerTable.isExpired(1));
    }

    @Test
    public void aPeriodOfLongMaxValueNeverExpires() {
        TimerTable.setPeriod(8, Long.MAX_VALUE);
        TimerTable.setTimer(8, 1L);
        assertFalse(TimerTable.isExpired(8));
        TimerTable.setTimer(8, System.currentTimeMillis());
        assertFalse(TimerTable.isExpired(8));
        TimerTable.clearTimers(null);
        assertEquals(0L, TimerTable.getTimer(8));
    }
}
