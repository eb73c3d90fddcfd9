/*
 * Drives the sign-in form by keys twice: first with only the secret filled in, then with a name
 * and a wrong secret, checking the state, the connection and the dialog shown.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Sign-in error paths: an empty name never connects, a wrong secret shows the server's refusal. */
public class SignInErrorTest {

    @Test
    public void emptyNameIsRefusedByTheFormAndAWrongSecretShowsTheFailure() throws Exception {
        MainController c = Emulator.start();
        Emulator.press(c, -2);
        Emulator.type(c, "wonderland");
        Emulator.press(c, -2);
        Emulator.press(c, -5);
        // This is a fixed wait, since there is no event to await: the check is that no state
        // change or connection followed.
        Thread.sleep(1000);
        assertEquals(1, c.getState());
        assertFalse("no connection without a name", MainController.client.core.session.isConnected());

        Emulator.press(c, -1);
        Emulator.press(c, -1);
        Emulator.type(c, "alice");
        Emulator.press(c, -2);
        Emulator.type(c, "wrong");
        Emulator.press(c, -2);
        Emulator.press(c, -5);
        assertTrue("the refusal's text is shown", Emulator.await(() -> c.dialogPopup.code == 120
            && MainController.screenManager.getActiveWindow() == c.mainScreen));
        // A refusal leaves the client on the form with alice not online on the server.
        assertEquals("the form stays open", 1, c.getState());
        assertFalse(Emulator.server.isOnline("alice"));
    }
}
