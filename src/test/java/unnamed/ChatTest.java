package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import standin.Peer;

/**
 * A chat with a contact, the app as alice and a Peer as bob: lines show at once for the
 * sender and within a moment for the other side, an empty line is not offered for sending, and
 * the history is there again (with what came in meanwhile) when the chat is reopened.
 */
public class ChatTest {

    @Test
    public void linesGoBothWaysAndTheHistoryStays() throws Exception {
        MainController c = Emulator.start();
        assertTrue(Emulator.signIn(c, "alice", "wonderland"));
        Peer bob = new Peer(Emulator.server, "bob", "builder");
        openChatWith(c, "bob");
        ElementNode chat = MainController.client.getCurrent();
        assertFalse("no Send for an empty line", offered(c, 40));
        Emulator.type(c, "hello bob");
        Emulator.choose(c, 40);
        assertEquals("shown at once", 1, chat.childCount());
        assertEquals("hello bob", chat.getChild(0).text);
        // the server's echo of the line (with the 66's request id 145) moves the position on only
        assertTrue(Emulator.await(() -> chat.getState() == 1));
        assertEquals("no second copy of the own line", 1, chat.childCount());
        // bob has not opened the chat: an unread count, then the line when he watches it
        Bundle row = row(bob.expect(59), 107, 0);
        assertEquals(1, Peer.get(row, 21));
        int id = (Integer) Peer.get(row, 19);
        bob.send(watch(id));
        assertEquals("hello bob", line(bob.expect(64), 0));
        // bob answers; alice has the chat open
        bob.send(say(id, "hi alice"));
        assertTrue(Emulator.await(() -> chat.childCount() == 2));
        assertEquals("hi alice", chat.getChild(1).text);
        // Back; a line while the chat is closed counts as unread; reopening shows all three
        Emulator.press(c, -7);
        assertTrue(Emulator.await(() -> c.getState() == 2));
        bob.send(say(id, "still there?"));
        assertTrue(Emulator.await(() -> chat.getCount() == 1));
        openChatWith(c, "bob");
        assertSame(chat, MainController.client.getCurrent());
        assertTrue(Emulator.await(() -> chat.childCount() == 3));
        assertEquals("still there?", chat.getChild(2).text);
        assertEquals(0, chat.getCount());
        bob.close();
    }

    /** Moves down the contact list to the handle and presses the middle key. */
    static void openChatWith(MainController c, String handle) throws Exception {
        Emulator.await(() -> MainController.client.state.contacts.items.size() > 0);
        for (int i = 0; i < 5 && !selected(c, handle); i++) {
            Emulator.press(c, -2);
        }
        assertTrue(selected(c, handle));
        Emulator.press(c, -5);
        assertTrue(Emulator.await(() -> c.getState() == 11));
    }

    /** Opens Options, looks for the row with that menu code and closes Options again. */
    private static boolean offered(MainController c, int code) throws Exception {
        Emulator.press(c, -6);
        MenuItemList rows = MainController.client.getOptionRows();
        assertTrue(rows.size() > 0);
        boolean found = false;
        for (int i = 0; i < rows.size(); i++) {
            found |= ((MenuItem) rows.getItem(i)).code == code;
        }
        Emulator.press(c, -7);
        assertNull(MainController.screenManager.getActiveWindow());
        return found;
    }

    private static boolean selected(MainController c, String handle) {
        Item row = c.itemList.getSelectedEntry();
        return row instanceof ServerEntry && ((ServerEntry) row).label.equals(handle);
    }

    /** Kind 63: watch the conversation from its start. */
    static Bundle watch(int id) {
        return Peer.put(Peer.put(Peer.put(Peer.message(63), 19, id), 11, 0), 115, 1);
    }

    /** Kind 66: a line in the conversation. */
    static Bundle say(int id, String text) {
        return Peer.put(Peer.put(Peer.put(Peer.message(66), 19, id), 27, text), 145, 1);
    }

    /** Row i of the table in field key of a message. */
    static Bundle row(Bundle m, int key, int i) {
        return (Bundle) ((Payload) ((Bundle) Peer.get(m, key)).entries.elementAt(i)).payload;
    }

    /** The text of row i of a kind 64. */
    static String line(Bundle events, int i) {
        return (String) Peer.get(row(events, 109, i), 27);
    }
}
