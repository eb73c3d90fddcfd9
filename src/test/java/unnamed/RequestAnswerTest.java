package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import standin.Peer;

/**
 * The other account's request shows with its text in the requests list (states 19 and 29);
 * accepting makes the two contacts of each other with presence; declining removes the request.
 */
public class RequestAnswerTest {

    @Test
    public void requestIsShownThenAcceptedAndAnotherDeclined() throws Exception {
        MainController c = Emulator.start();
        Peer dave = new Peer(Emulator.server, "dave", "diver");
        assertEquals("dave's list at sign-in: alice, pending", 8, status(dave, "alice"));
        assertTrue(Emulator.signIn(c, "alice", "wonderland"));
        ConversationList requests = MainController.client.state.queue;
        // dave's request from the data file reaches alice at her first sign-in
        assertTrue(Emulator.await(() -> requests.items.size() == 1));
        Emulator.press(c, -4);
        assertTrue(Emulator.await(() -> c.getState() == 19 && c.itemList.getSelectedEntry() instanceof ContactEntry));
        Emulator.press(c, -5);
        assertTrue(Emulator.await(() -> c.getState() == 29));
        PopupMenu card = (PopupMenu) MainController.screenManager.getSelectedItem();
        assertEquals("dave", card.title);
        assertEquals("Dave Dunn", card.text);
        assertEquals("Hi Alice, it's Dave from the chess club. Please add me to your contacts.", card.listText);

        Emulator.choose(c, 40);
        assertTrue(Emulator.await(() -> c.getState() == 19 && requests.items.size() == 0));
        ContactBook contacts = MainController.client.state.contacts;
        assertTrue("dave is alice's contact, online", Emulator.await(() ->
            contacts.findByKey("dave") != null && contacts.findByKey("dave").status == 2));
        assertEquals("alice is dave's contact, online", 2, status(dave, "alice"));

        // carol takes alice off her list and asks again; alice declines
        Peer carol = new Peer(Emulator.server, "carol", "singer");
        carol.send(Peer.put(Peer.message(42), 6, 1));
        carol.send(Peer.put(Peer.put(Peer.message(39), 8, "alice"), 30, "Still friends?"));
        assertTrue(Emulator.await(() -> requests.items.size() == 1 && c.itemList.getSelectedEntry() instanceof ContactEntry));
        // its short text fits the card: DOWN leaves the card where it is
        Emulator.press(c, -5);
        assertTrue(Emulator.await(() -> c.getState() == 29 && "carol".equals(card.title)));
        java.lang.reflect.Field offset = PopupMenu.class.getDeclaredField("scrollOffset");
        offset.setAccessible(true);
        Emulator.press(c, -2);
        assertEquals(0, offset.getInt(card));
        Emulator.press(c, -7);
        assertTrue(Emulator.await(() -> c.getState() == 19));
        Emulator.choose(c, 18);
        assertTrue("declined: gone from the list", Emulator.await(() -> requests.items.size() == 0 && c.itemList.getCount() == 0));
        assertNotNull("alice's own list is unchanged", contacts.findByKey("carol"));
        dave.close();
        carol.close();
    }

    /** The status of that handle's row in the next contact list the peer gets that has it, or -1. */
    private static int status(Peer peer, String handle) throws Exception {
        for (Bundle list; (list = peer.expect(37)) != null;) {
            Bundle rows = (Bundle) Peer.get(list, 103);
            for (int i = 0; i < rows.entries.size(); i++) {
                Bundle row = (Bundle) Peer.get(rows, i);
                if (handle.equals(Peer.get(row, 8))) {
                    return ((Integer) Peer.get(row, 10)).intValue();
                }
            }
        }
        return -1;
    }
}
