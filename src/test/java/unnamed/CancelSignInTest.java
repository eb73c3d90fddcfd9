package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Cancelling a sign-in in progress returns to the form and leaves no session on the server. */
public class CancelSignInTest {

    @Test
    public void cancelDuringSignInReturnsToTheForm() throws Exception {
        MainController c = Emulator.start();
        Emulator.type(c, "carol");
        Emulator.press(c, -2);
        Emulator.type(c, "singer");
        Emulator.press(c, -2);
        Emulator.press(c, -5);
        // Cancel at once, as soon as the progress dialog is up
        assertTrue(Emulator.await(() -> MainController.screenManager.getActiveWindow() == c.mainScreen));
        c.handleKeyPress(-7);
        Thread.sleep(3000);
        assertEquals(1, c.getState());
        // the sign-out follows: kind 35 if the connection is up, else timer 2 ends the session in 30 s
        boolean signedOut = false;
        for (int i = 0; i < 4 && !signedOut; i++) {
            signedOut = Emulator.await(() -> !Emulator.server.isOnline("carol"));
        }
        assertTrue(signedOut);
        assertNull("the progress dialog is closed", MainController.screenManager.getActiveWindow());
    }
}
