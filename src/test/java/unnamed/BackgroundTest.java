package unnamed;

import static org.junit.Assert.*;

import impl.MainMIDlet;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * The app in the background (paused as the emulator window's minimise does it) sends its
 * status after the idle delay (timer 21, TimerTable's 5 minutes: nothing the server sends changes
 * it), is then disconnected by the answer, signs in again after the server's reconnect delay
 * (timer 22, kind 80 field 141: 30 s from the stand-in), and on its return starts the sync poll
 * (timer 23). Slow: about six minutes of real time.
 */
public class BackgroundTest {

    private static boolean awaitSeconds(int seconds, Emulator.Condition condition) throws Exception {
        for (int i = 0; i < seconds / 10 + 1; i++) {
            if (Emulator.await(condition)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void backgroundStatusDisconnectReconnectAndSyncOnReturn() throws Exception {
        MainController c = Emulator.start();
        assertTrue(Emulator.signIn(c, "alice", "wonderland"));
        MIDletAccess access = MIDletBridge.getMIDletAccess(MainMIDlet.instance);
        access.pauseApp();
        assertTrue("the idle delay runs", Emulator.await(() -> TimerTable.getTimer(21) != 0));
        long paused = System.currentTimeMillis();
        assertTrue("status sent and answered, then disconnected",
            awaitSeconds(330, () -> !Emulator.server.isOnline("alice")));
        assertTrue(System.currentTimeMillis() - paused >= 295000);
        assertTrue("signed in again", awaitSeconds(45, () -> Emulator.server.isOnline("alice") && c.isConnected()));
        access.startApp();
        assertTrue("the sync poll runs", Emulator.await(() -> TimerTable.getTimer(23) != 0 && TimerTable.getTimer(21) == 0));
        assertEquals(2, c.getState());
    }
}
