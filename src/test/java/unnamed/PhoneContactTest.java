/*
 * Adds a phone contact through Options and the number form, and checks both a refused short number
 * and an accepted named one.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** A phone-number contact with a name joins the list; a number too short is refused. */
public class PhoneContactTest {

    @Test
    public void numberWithANameIsListedAndAShortOneRefused() throws Exception {
        MainController c = Emulator.start();
        assertTrue(Emulator.signIn(c, "alice", "wonderland"));
        ContactBook contacts = MainController.client.state.contacts;
        // Waiting for the two existing contacts means the later count of 3 shows exactly one was
        // added.
        assertTrue(Emulator.await(() -> contacts.items.size() == 2));
        // Options, Add contact ▶, Add number
        Emulator.choose(c, 65);
        Emulator.pick(c, 103);
        assertTrue(Emulator.await(() -> c.getState() == 7));

        // The number 0163296, seven digits long, must be refused with dialog code 105 while the
        // form stays in state 7.
        Emulator.type(c, "0163296");
        Emulator.press(c, -6);
        assertTrue("the form says the number is too short", Emulator.await(() ->
            MainController.screenManager.getActiveWindow() == c.mainScreen && c.dialogPopup.code == 105));
        assertEquals(7, c.getState());
        Emulator.press(c, -6);

        Emulator.type(c, "+441632960777");
        Emulator.press(c, -2);
        Emulator.type(c, "Pat Plumber");
        Emulator.press(c, -6);
        assertTrue(Emulator.await(() -> c.getState() == 2));
        assertTrue("listed as a phone contact", Emulator.await(() -> contacts.size() == 3));
        ServerEntry e = null;
        // The loop stops at the first of the three rows with status 10. If none is found, e is
        // left on the last row, and the assertion below fails.
        for (int i = 0; i < 3 && (e == null || e.status != 10); i++) {
            e = (ServerEntry) contacts.getItemOrNull(i);
        }
        assertEquals(10, e.status);
        assertEquals("+441632960777", e.details.lastName);
        assertEquals("Pat Plumber", e.details.getDisplayName());
        assertFalse("the short number was not added", MainController.client.hasEntry("0163296", 1));
    }
}
