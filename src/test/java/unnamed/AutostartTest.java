package unnamed;

import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.PushRegistryDelegate;
import org.microemu.microedition.io.PushRegistryImpl;

/**
 * J31: the autostart setting registers the MIDlet with PushRegistry and removes it again. The
 * emulator's own registry keeps nothing (it lists no connections and ignores registrations), so
 * the test puts a recording one in its place, through the emulator's implementation factory.
 */
public class AutostartTest {

    static final List<String> calls = new CopyOnWriteArrayList<String>();

    static final class Recorder extends PushRegistryImpl {
        public void registerConnection(String connection, String midlet, String filter) {
            calls.add("register " + connection + " " + midlet + " " + filter);
        }

        public boolean unregisterConnection(String connection) {
            calls.add("unregister " + connection);
            return true;
        }
    }

    /** Settings (code 8), down to the autostart row, the other choice, Save. */
    private static void toggleAutostart(MainController c) throws Exception {
        Emulator.choose(c, 8);
        assertTrue(Emulator.await(() -> c.getState() == 26));
        Emulator.press(c, -2);
        Emulator.press(c, -4);
        Emulator.press(c, -6);
        assertTrue(Emulator.await(() -> c.getState() == 2));
    }

    @Test
    public void autostartSettingRegistersAndUnregisters() throws Exception {
        ImplFactory.register(PushRegistryDelegate.class, new Recorder());
        MainController c = Emulator.start();
        assertTrue(Emulator.signIn(c, "carol", "singer"));
        toggleAutostart(c);
        assertTrue(Emulator.await(() -> calls.contains("register autostart://: impl.MainMIDlet *")));
        toggleAutostart(c);
        assertTrue(calls.toString(), Emulator.await(() -> calls.contains("unregister autostart://:")));
        assertEquals(2, calls.size());
    }
}
