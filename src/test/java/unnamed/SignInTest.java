package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Sign in from the form, sign out, exit; each against the stand-in server. */
public class SignInTest {

    @Test
    public void signInShowsTheContactsThenSignOutAndExitLeaveTheServer() throws Exception {
        MainController c = Emulator.start();
        assertTrue(Emulator.signIn(c, "alice", "wonderland"));
        assertTrue(Emulator.await(() -> MainController.client.state.contacts.items.size() == 2));
        assertTrue(Emulator.server.isOnline("alice"));
        // Options, sign out
        Emulator.choose(c, 7);
        assertTrue("back on the sign-in form", Emulator.await(() -> c.getState() == 1));
        assertTrue("the server saw the client leave", Emulator.await(() -> !Emulator.server.isOnline("alice")));
        // Signed in again, Exit closes the connection and ends the MIDlet
        assertTrue(Emulator.signIn(c, "alice", "wonderland"));
        Emulator.choose(c, 6);
        Emulator.press(c, -6);
        assertTrue(Emulator.await(() -> !Emulator.server.isOnline("alice")));
        assertFalse(MainController.client.core.session.isConnected());
    }
}
