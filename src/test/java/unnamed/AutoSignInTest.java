package unnamed;

import static org.junit.Assert.*;

import impl.MainMIDlet;

import org.junit.Test;

/** After a sign-in from the form, the next start signs in by itself with the stored credentials. */
public class AutoSignInTest {

    @Test
    public void nextStartSignsInWithTheStoredCredentials() throws Exception {
        MainController first = Emulator.start();
        assertTrue(Emulator.signIn(first, "bob", "builder"));
        first.exitApp(false);
        assertTrue(Emulator.await(() -> !Emulator.server.isOnline("bob")));
        // the next start of the MIDlet, on the same record stores
        MainController next = new MainController(MainMIDlet.instance);
        assertTrue(Emulator.await(() -> next.getState() == 2 && Emulator.server.isOnline("bob")));
    }
}
