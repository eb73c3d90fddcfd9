package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextBoxKeys;

import impl.MainMIDlet;

import org.junit.Test;

import standin.Peer;

/**
 * Alice (the app) adds carol to her chat with bob, which makes it a group all three see; the
 * member list shows bob and carol; alice's topic is a line for the others and her title; carol
 * leaves while alice has the chat closed, and alice, opening it from the conversation page, sees
 * the line and carol gone from the members; then bob's topic is a line and the title at alice;
 * last alice adds carol again and leaves: bob sees the line, alice is back on the conversation page
 * with no wait dialog left over.
 */
public class GroupChatTest {

    @Test
    public void addMembersSetTopicsAndLeave() throws Exception {
        MainController c = Emulator.start();
        assertTrue(Emulator.signIn(c, "alice", "wonderland"));
        Peer bob = new Peer(Emulator.server, "bob", "builder");
        Peer carol = new Peer(Emulator.server, "carol", "singer");
        ChatTest.openChatWith(c, "bob");
        ElementNode chat = MainController.client.getCurrent();
        Emulator.type(c, "hi");
        Emulator.choose(c, 40);
        int id = (Integer) Peer.get(ChatTest.row(bob.expect(59), 107, 0), 19);
        bob.send(ChatTest.watch(id));
        assertEquals("hi", ChatTest.line(bob.expect(64), 0));
        // add carol: both others get the header of a group (flags 2) with all three members
        addCarol(c);
        assertEquals("carol", Peer.get(ChatTest.row(bob.expect(64), 109, 0), 25));
        for (Peer p : new Peer[] {bob, carol}) {
            Bundle header = p.expect(62);
            assertEquals(2, Peer.get(header, 24));
            assertEquals(3, ((String) Peer.get(header, 25)).split(" ").length);
        }
        // the member list
        Emulator.choose(c, 21);
        assertTrue(Emulator.await(() -> c.getState() == 13));
        assertEquals(2, c.itemList.source.size());
        assertTrue((label(c, 0) + label(c, 1)).matches("bobcarol|carolbob"));
        Emulator.press(c, -7);
        assertTrue(Emulator.await(() -> c.getState() == 11));
        // alice sets a topic: a line for the others, her title
        Emulator.choose(c, 22);
        assertTrue(Emulator.await(() -> Display.getDisplay(MainMIDlet.instance).getCurrent() instanceof TextBox));
        TextBoxKeys.submit((TextBox) Display.getDisplay(MainMIDlet.instance).getCurrent(), "Trip");
        assertEquals("Trip", ChatTest.line(bob.expect(64), 0));
        assertEquals("Trip", Peer.get(ChatTest.row(carol.expect(59), 107, 0), 20));
        assertTrue(Emulator.await(() -> "Trip".equals(chat.getName()) && MainController.screenManager.getActiveWindow() == null));
        // carol leaves while alice has the chat closed; she opens it from the conversation page
        Emulator.press(c, -7);
        Emulator.press(c, -4);
        assertTrue(Emulator.await(() -> c.getState() == 19));
        carol.send(Peer.put(Peer.message(70), 19, id));
        assertTrue(Emulator.await(() -> chat.getCount() == 1));
        ConversationListTest.select(c, chat);
        Emulator.press(c, -5);
        assertTrue(Emulator.await(() -> last(chat).type == 4 && "carol".equals(last(chat).address)));
        assertTrue(!chat.hasAttribute("carol") && chat.hasAttribute("bob"));
        // bob sets a topic: a line at alice, and her title
        bob.send(Peer.put(Peer.put(Peer.message(71), 19, id), 26, "Party"));
        assertTrue(Emulator.await(() -> last(chat).type == 5 && "Party".equals(last(chat).text)));
        assertTrue(Emulator.await(() -> "Party".equals(chat.getName())));
        // alice adds carol again and leaves: bob sees the line, alice is back on the list
        addCarol(c);
        assertTrue(Emulator.await(() -> chat.hasAttribute("carol")));
        Emulator.choose(c, 24);
        Bundle row;
        do {
            // bob's earlier lines first (carol leaving, alice adding her); none left is a failure
            row = ChatTest.row(bob.expect(64), 109, 0);
        } while (!(Peer.get(row, 111).equals(4) && "alice".equals(Peer.get(row, 8))));
        assertTrue(Emulator.await(() -> c.getState() == 19 && MainController.screenManager.getActiveWindow() == null));
    }

    private static String label(MainController c, int row) {
        return ((ServerEntry) c.itemList.source.getItemOrNull(row)).label;
    }

    private static MessageRecord last(ElementNode chat) {
        return chat.getChild(chat.childCount() - 1);
    }

    /** Add people: carol is the one contact not in the chat; mark her, then Done. */
    private static void addCarol(MainController c) throws Exception {
        Emulator.choose(c, 20);
        assertTrue(Emulator.await(() -> c.getState() == 12 && c.itemList.getSelectedEntry() != null));
        assertEquals("carol", ((ServerEntry) c.itemList.getSelectedEntry()).label);
        Emulator.press(c, -5);
        Command left = ScrollListCanvas.getLeftCommand();
        Emulator.press(c, left != null && left.getLabel().equals(LocalizedText.getString((short) 113)) ? -6 : -7);
    }
}
