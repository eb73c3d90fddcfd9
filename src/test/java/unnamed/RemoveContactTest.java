/*
 * Signs alice in, removes the selected contact through the menu, then signs out and back in to
 * check that the server no longer lists it. The contact book comes from the client state held
 * statically by MainController, so one object is watched through the sign-out and the second
 * sign-in.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** A removed contact leaves the list, on the server too: it is still gone after a new sign-in. */
public class RemoveContactTest {

    @Test
    public void removedContactStaysRemoved() throws Exception {
        MainController c = Emulator.start();
        assertTrue(Emulator.signIn(c, "alice", "wonderland"));
        ContactBook contacts = MainController.client.state.contacts;
        assertTrue(Emulator.await(() -> contacts.size() == 2));
        // The menu acts on the selected row, so bob must be selected before the removal is chosen.
        assertEquals("bob", ((ServerEntry) c.itemList.getSelectedEntry()).label);
        // Options, Contact ▶, Remove
        Emulator.choose(c, 2);
        Emulator.pick(c, 100);
        assertTrue("gone from the list", Emulator.await(() -> contacts.size() == 1 && contacts.findByKey("bob") == null));
        assertTrue("the removal is told", Emulator.await(() -> MainController.screenManager.getActiveWindow() == c.mainScreen));
        Emulator.press(c, -6);

        Emulator.choose(c, 7);
        assertTrue(Emulator.await(() -> c.getState() == 1));
        // An empty book after sign-out shows the list was cleared locally, so the rows after the
        // next sign-in can only come from the server.
        assertEquals("the next list comes from the server", 0, contacts.count());
        assertTrue(Emulator.signIn(c, "alice", "wonderland"));
        assertTrue(Emulator.await(() -> contacts.findByKey("carol") != null));
        assertNull("still removed after a new sign-in", contacts.findByKey("bob"));
        assertEquals(1, contacts.count());
    }
}
