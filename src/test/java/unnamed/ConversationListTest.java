package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import standin.Peer;

/**
 * The conversation page lists each conversation with its title, time and unread count;
 * "mark all read" clears the counts on the client and on the server; opening one shows its
 * history; removing one takes it off the list.
 */
public class ConversationListTest {

    @Test
    public void listMarkReadOpenAndRemove() throws Exception {
        MainController c = Emulator.start();
        assertTrue(Emulator.signIn(c, "alice", "wonderland"));
        Peer peerBob = new Peer(Emulator.server, "bob", "builder");
        int withBob = start(peerBob, "one", "two");
        int withCarol = start(new Peer(Emulator.server, "carol", "singer"), "hi");
        ConversationSet list = MainController.client.getConversations();
        assertTrue(Emulator.await(() -> list.findById(withBob) != null && list.findById(withCarol) != null));
        ElementNode bob = list.findById(withBob);
        ElementNode carol = list.findById(withCarol);
        Emulator.press(c, -4);
        assertTrue(Emulator.await(() -> c.getState() == 19));
        assertEquals("Bob Baker", bob.getName());
        assertEquals("Carol Cole", carol.getName());
        assertTrue(Emulator.await(() -> bob.getCount() == 2 && carol.getCount() == 1));
        assertNotNull("the time of the last line", bob.getDescription());
        assertTrue(rows(c) >= 2);
        // mark all read clears the counts here
        Emulator.choose(c, 71);
        assertTrue(bob.getCount() == 0 && carol.getCount() == 0 && !c.hasMoreOptions());
        // opening one shows the history the server keeps
        select(c, carol);
        Emulator.press(c, -5);
        assertTrue(Emulator.await(() -> c.getState() == 11 && carol.childCount() == 1));
        assertEquals("hi", carol.getChild(0).text);
        Emulator.press(c, -7);
        assertTrue(Emulator.await(() -> c.getState() == 19));
        // the server got the 83 before that watch: it counts bob's next line from 0
        peerBob.send(ChatTest.say(withBob, "three"));
        assertTrue(Emulator.await(() -> bob.getCount() == 1));
        // removing carol's takes it off the list
        int before = rows(c);
        select(c, carol);
        Emulator.choose(c, 25);
        assertTrue(Emulator.await(() -> rows(c) == before - 1 && list.findById(withCarol) == null));
    }

    /** The peer starts a chat with alice and sends the lines; returns the conversation id. */
    private static int start(Peer peer, String... lines) throws Exception {
        Bundle start = Peer.put(Peer.put(Peer.message(67), 8, "alice"), 29, 1);
        peer.send(start);
        int id = (Integer) Peer.get((Bundle) Peer.get(peer.expect(68), 108), 19);
        for (String text : lines) {
            peer.send(ChatTest.say(id, text));
        }
        return id;
    }

    private static int rows(MainController c) {
        return c.itemList.source.size();
    }

    static void select(MainController c, ElementNode node) throws Exception {
        for (int i = 0; i < 6 && c.itemList.getSelectedEntry() != node; i++) {
            Emulator.press(c, c.itemList.getSelectedEntry() == null ? -2 : -1);
        }
        for (int i = 0; i < 6 && c.itemList.getSelectedEntry() != node; i++) {
            Emulator.press(c, -2);
        }
        assertSame(node, c.itemList.getSelectedEntry());
    }
}
