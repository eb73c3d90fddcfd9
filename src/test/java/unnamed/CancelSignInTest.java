package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** J5: cancelling a sign-in in progress returns to the form and leaves no session on the server. */
public class CancelSignInTest {

    @Test
    public void cancelDuringSignInReturnsToTheForm() throws Exception {
        MainController c = Emulator.start();
        Emulator.type(c, "carol");
        Emulator.press(c, -2);
        Emulator.type(c, "singer");
        Emulator.press(c, -2);
        Emulator.press(c, -5);
        // Cancel at once, while the progress dialog is up
        c.handleKeyPress(-7);
        Thread.sleep(3000);
        assertEquals(1, c.getState());
        assertTrue(Emulator.await(() -> !Emulator.server.isOnline("carol")));
        assertNull("the progress dialog is closed", MainController.screenManager.getActiveWindow());
    }
}
