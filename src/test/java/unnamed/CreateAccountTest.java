/*
 * Walks the emulated app from the sign-in form to the account form, fills its four fields and
 * checks that the new handle ends up signed in on the server.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** An account made from the account form (state 28) exists on the stand-in and can sign in. */
public class CreateAccountTest {

    @Test
    public void newAccountIsMadeAndCanSignIn() throws Exception {
        MainController c = Emulator.start();
        Emulator.press(c, -7);
        assertTrue("the start page lies under the form", Emulator.await(() -> c.getState() == 22));
        Emulator.press(c, -2);
        Emulator.press(c, -5);
        assertTrue(Emulator.await(() -> c.getState() == 28));
        Emulator.type(c, "erin");
        Emulator.press(c, -2);
        Emulator.type(c, "Erin Evans");
        Emulator.press(c, -2);
        Emulator.type(c, "eagle");
        Emulator.press(c, -2);
        Emulator.type(c, "erin@example.org");
        Emulator.press(c, -7);
        // After the last key the app reaches state 2 with erin online. The descriptor's firstName
        // holds the handle erin rather than the full name typed.
        assertTrue(Emulator.await(() -> c.getState() == 2 && Emulator.server.isOnline("erin")));
        assertEquals("erin", MainController.client.state.descriptor.firstName);
    }
}
