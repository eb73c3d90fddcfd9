package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import standin.Peer;

/**
 * Block a contact from its profile card and unblock it from the list's Contact sub-menu (kind
 * 43 with 31 = 2, then 1); while blocked, its chat lines and requests don't reach the blocker.
 */
public class BlockContactTest {

    @Test
    public void blockedContactDoesNotReachTheBlockerUntilUnblocked() throws Exception {
        MainController c = Emulator.start();
        Peer bob = new Peer(Emulator.server, "bob", "builder");
        Peer carol = new Peer(Emulator.server, "carol", "singer");
        assertTrue(Emulator.signIn(c, "alice", "wonderland"));
        ContactBook contacts = MainController.client.state.contacts;
        assertTrue(Emulator.await(() -> contacts.size() == 2 && contacts.findByKey("bob").status == 2));
        assertEquals("bob", ((ServerEntry) c.itemList.getSelectedEntry()).label);
        // Options, Profile; then on the card: Block
        Emulator.choose(c, 12);
        assertTrue(Emulator.await(() -> c.getState() == 14 && c.currentEntry == contacts.findByKey("bob")));
        SearchContactTest.option(c, 15);
        assertTrue("blocked", Emulator.await(() -> contacts.findByKey("bob").status == 9));
        assertTrue("and told so", Emulator.await(() -> MainController.screenManager.getActiveWindow() == c.mainScreen));
        Emulator.press(c, -6);

        // bob writes and asks again (off alice's list first); carol writes after him
        say(bob, "Are you there?");
        bob.send(Peer.put(Peer.message(42), 6, 1));
        bob.send(Peer.put(Peer.put(Peer.message(39), 8, "alice"), 30, "Please add me back"));
        say(carol, "Lunch?");
        ConversationSet conversations = MainController.client.getConversations();
        assertTrue("carol's line arrives", Emulator.await(() -> conversations.count() > 0
            && "Carol Cole".equals(((ElementNode) conversations.getItem(0)).getName())));
        assertEquals("bob's, sent before it, did not", 1, conversations.count());
        // the one request is dave's, from the data file
        assertEquals("nor his request", 1, MainController.client.state.queue.items.size());
        assertEquals("dave", ((ContactEntry) MainController.client.state.queue.items.elementAt(0)).nickname);

        // back on the list: Contact ▶ offers Unblock in place of Block
        Emulator.press(c, -7);
        assertTrue(Emulator.await(() -> c.getState() == 2));
        for (int i = 0; i < 3 && c.itemList.getSelectedEntry() != contacts.findByKey("bob"); i++) {
            Emulator.press(c, -2);
        }
        Emulator.choose(c, 2);
        Emulator.pick(c, 36);
        assertTrue("unblocked", Emulator.await(() -> contacts.findByKey("bob").status == 2));
        assertTrue("and told so", Emulator.await(() -> MainController.screenManager.getActiveWindow() == c.mainScreen));
        bob.close();
        carol.close();
    }

    /** The peer starts a chat with alice and writes a line in it. */
    private static void say(Peer peer, String text) throws Exception {
        peer.send(Peer.put(Peer.put(Peer.message(67), 8, "alice"), 29, 1));
        Bundle record = (Bundle) Peer.get(peer.expect(68), 108);
        Bundle line = Peer.put(Peer.message(66), 19, Peer.get(record, 19));
        peer.send(Peer.put(Peer.put(line, 27, text), 145, 1));
    }
}
