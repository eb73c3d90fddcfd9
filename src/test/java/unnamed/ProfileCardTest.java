package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import standin.Peer;

/** A contact's profile card (state 14) shows that contact's fields, and blanks for a contact without them. */
public class ProfileCardTest {

    private static PopupMenu openCard(MainController c, String handle) throws Exception {
        // up or down the list to the contact, as a user moves
        String order = " " + ContactListTest.shown();
        for (int i = 0; i < 5 && c.itemList.getSelectedEntry() != MainController.client.state.contacts.findByKey(handle); i++) {
            Item at = c.itemList.getSelectedEntry();
            boolean below = !(at instanceof ServerEntry) || order.indexOf(" " + handle + ":") > order.indexOf(" " + ((ServerEntry) at).label + ":");
            Emulator.press(c, below ? -2 : -1);
        }
        Emulator.choose(c, 12);
        PopupMenu card = (PopupMenu) Emulator.field(c, "card");
        // the screen is built just after its state is set
        assertTrue(Emulator.await(() -> c.getState() == 14 && handle.equals(card.title)));
        return card;
    }

    @Test
    public void cardShowsTheContactsFieldsOrBlanks() throws Exception {
        MainController c = Emulator.start();
        assertTrue(Emulator.signIn(c, "alice", "wonderland"));
        assertTrue(Emulator.await(() -> ContactListTest.shown().equals("bob:1 carol:1")));
        PopupMenu card = openCard(c, "bob");
        assertEquals("Bob Baker", card.text);
        assertEquals("On the train", card.subtitle);
        assertEquals("+441632960123", card.line4);
        assertEquals("bob@example.org", card.line6);
        Emulator.press(c, -7);
        assertTrue(Emulator.await(() -> c.getState() == 2));
        // carol clears every detail of her profile
        Peer carol = new Peer(Emulator.server, "carol", "singer");
        Bundle empty = Peer.message(31);
        for (int key : new int[] {9, 46, 40, 41, 42}) {
            Peer.put(empty, key, "");
        }
        carol.send(empty);
        assertNotNull(carol.expect(32));
        assertTrue(Emulator.await(() -> ContactListTest.shown().equals("carol:2 bob:1")
            && MainController.client.state.contacts.findByKey("carol").details.nickname.equals("")));
        card = openCard(c, "carol");
        assertEquals("the handle stands for the name", "carol", card.text);
        assertEquals("", card.subtitle + card.line3 + card.line4 + card.line5 + card.line6);
        carol.close();
    }
}
