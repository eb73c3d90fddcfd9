package unnamed;

/**
 * The session's 24 timers (ids 0..23). A timer runs from its start time
 * (0 = stopped) and has expired once its period has elapsed; SessionCore's loop
 * polls them with isExpired and waits nextWakeMillis between passes.
 *
 * Default periods in ms (callers change 3, 7, 17, 18, 22 and 23 with setPeriod):
 * 30 s for every reply or handshake wait (0, 2, 5, 6, 9, 10, 11, 12, 13, 15, 19),
 * for the progress left after a cancelled sign-in (20), and for 1 and 8, whose
 * period nothing reads; 3 contact-list poll 180 s; 4 first contact-list request
 * after login 1 s; 7 own-profile retry 60 s; 14 idle keep-alive 5 min; 16 write
 * stall 5 s; 17 redraw 1 s; 18 connect watchdog 30 s; 21 idle until the
 * background status 5 min; 22 background reconnect delay 60 s; 23 sync poll 60 s.
 */
public final class TimerTable implements Runnable {
    /** ms the SessionCore loop waits next; 0 = do not wait */
    public static long nextWakeMillis;

    private static final long[] starts = new long[24];

    private static final long[] periods = {
        30000L, 30000L, 30000L, 180000L, 1000L, 30000L, 30000L, 60000L,
        30000L, 30000L, 30000L, 30000L, 30000L, 30000L, 300000L, 30000L,
        5000L, 1000L, 30000L, 30000L, 30000L, 300000L, 60000L, 60000L
    };

    private TimerTable() {
    }

    /**
     * Start a timer at startMillis, or stop it with 0.
     */
    public static void setTimer(int id, long startMillis) {
        starts[id] = startMillis;
        if (startMillis != 0L) {
            wake(id);
        }
    }

    /**
     * @return the start time, 0 when stopped
     */
    public static long getTimer(int id) {
        return starts[id];
    }

    /**
     * True while the timer runs and its period has elapsed. A running timer
     * that has not expired lowers nextWakeMillis to its remaining time.
     */
    public static boolean isExpired(int id) {
        if (starts[id] == 0L) {
            return false;
        }
        // start + period would overflow for a period of Long.MAX_VALUE
        long elapsed = System.currentTimeMillis() - starts[id];
        if (elapsed >= periods[id]) {
            return true;
        }
        if (periods[id] - elapsed < nextWakeMillis) {
            nextWakeMillis = periods[id] - elapsed;
        }
        return false;
    }

    public static void setPeriod(int id, long periodMillis) {
        periods[id] = periodMillis;
        if (starts[id] != 0L) {
            wake(id);
        }
    }

    /**
     * Stop all timers; the periods are kept.
     */
    public static void clearTimers(Object unused) {
        for (int i = 0; i < starts.length; i++) {
            starts[i] = 0L;
        }
    }

    /**
     * Lower nextWakeMillis to the remaining time of a running timer and, when
     * it was lowered from another thread, wake the SessionCore loop so it
     * recomputes its wait.
     */
    private static void wake(int id) {
        long left = periods[id] - (System.currentTimeMillis() - starts[id]);
        if (left < 1L) {
            left = 1L;
        }
        if (left < nextWakeMillis) {
            nextWakeMillis = left;
            Thread worker = SessionCore.workerThread;
            if (worker != null && Thread.currentThread() != worker) {
                new Thread(new TimerTable()).start();
            }
        }
    }

    /**
     * Notify the loop from a thread of its own: callers of setTimer may hold
     * the connection's lock, which the loop takes under its monitor.
     */
    public final void run() {
        Thread worker = SessionCore.workerThread;
        synchronized (worker) {
            worker.notifyAll();
        }
    }
}
