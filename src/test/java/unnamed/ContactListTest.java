/*
 * Runs the emulated app signed in as alice, with a Peer signing in as carol to change her
 * presence. After each step the result is read back from the client's contact book.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import standin.Peer;

/** The contact list with presence, changed by a presence push and by the sort and filter sub-menu. */
public class ContactListTest {

    /**
     * Renders each visible row as label:status, space separated, so a whole list and its order
     * compare as one string.
     */
    static String shown() {
        ContactBook book = MainController.client.state.contacts;
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < book.size(); i++) {
            ServerEntry e = (ServerEntry) book.getItemOrNull(i);
            s.append(i > 0 ? " " : "").append(e.label).append(':').append(e.status);
        }
        return s.toString();
    }

    @Test
    public void presencePushesAndTheSubMenuChangeTheList() throws Exception {
        MainController c = Emulator.start();
        assertTrue(Emulator.signIn(c, "alice", "wonderland"));
        assertTrue("both contacts offline, by name", Emulator.await(() -> shown().equals("bob:1 carol:1")));
        Peer carol = new Peer(Emulator.server, "carol", "singer");
        assertTrue("online goes first", Emulator.await(() -> shown().equals("carol:2 bob:1")));
        // A kind 2 message with field 10 set to 3 changes carol's status from 2 to 3, and her row
        // stays first.
        carol.send(Peer.put(Peer.message(2), 10, 3));
        assertTrue("the icon follows the status", Emulator.await(() -> shown().equals("carol:3 bob:1")));
        // sort by name alone, then hide the offline contacts, then show them again
        Emulator.choose(c, 66);
        Emulator.pick(c, 107);
        assertTrue(Emulator.await(() -> shown().equals("bob:1 carol:3")));
        Emulator.choose(c, 66);
        Emulator.pick(c, 105);
        assertTrue(Emulator.await(() -> shown().equals("carol:3")));
        Emulator.choose(c, 66);
        Emulator.pick(c, 104);
        assertTrue(Emulator.await(() -> shown().equals("bob:1 carol:3")));
        // The screen's list reads from the same book object the checks render.
        assertSame("the screen shows that list", MainController.client.state.contacts, c.itemList.source);
        carol.close();
    }
}
