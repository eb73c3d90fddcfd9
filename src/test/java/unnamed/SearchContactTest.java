package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import standin.Peer;

/**
 * Find users by name (results page, more results, cancel), add one with a request text, and
 * a search that matches nobody.
 */
public class SearchContactTest {

    @Test
    public void searchPagesCancelAndAddAFoundUser() throws Exception {
        MainController c = Emulator.start();
        Peer dave = new Peer(Emulator.server, "dave", "diver");
        assertTrue(Emulator.signIn(c, "carol", "singer"));
        SearchResults results = MainController.client.getSearchResults();
        // Options, Add contact ▶, Find user
        Emulator.choose(c, 65);
        Emulator.pick(c, 102);
        assertTrue(Emulator.await(() -> c.getState() == 6));

        // "a" matches alice, bob and dave (not carol herself): a page of two, more left
        search(c, "a");
        assertTrue(Emulator.await(() -> c.getState() == 17 && results.count() == 2));
        assertEquals("alice", ((SearchResult) results.getItem(0)).label);
        Emulator.press(c, -7);
        assertTrue("Cancel goes back to the form", Emulator.await(() -> c.getState() == 6));
        assertEquals("later pages of that search are dropped", -2, results.searchId);

        search(c, "a");
        assertTrue(Emulator.await(() -> c.getState() == 17 && results.count() == 2));
        for (int i = 0; i < 3 && results.count() < 3; i++) {
            Emulator.press(c, -2);
        }
        assertTrue("moving past the last row asks for more", Emulator.await(() -> results.count() == 3));
        SearchResult found = (SearchResult) results.getItem(2);
        assertEquals("dave", found.label);
        assertEquals("Dave Dunn", found.value);
        Emulator.press(c, -2);
        Emulator.press(c, -5);
        assertTrue(Emulator.await(() -> c.getState() == 14 && c.searchResult == found));

        // Options on the card: add as contact, with a request text
        option(c, 28);
        assertTrue(Emulator.await(() -> c.getState() == 24));
        Emulator.type(c, "Carol from the choir");
        Emulator.press(c, -6);
        Bundle request = dave.expect(41);
        assertNotNull("the request reached dave", request);
        assertEquals("carol", Peer.get(request, 8));
        assertEquals("Carol from the choir", Peer.get(request, 30));
        assertTrue("dave is listed, pending", Emulator.await(() -> {
            ServerEntry e = MainController.client.state.contacts.findByKey("dave");
            return e != null && e.status == 8;
        }));

        // back to the form; a search that matches nobody says so
        Emulator.await(() -> MainController.screenManager.getActiveWindow() == null);
        Emulator.press(c, -7);
        assertTrue(Emulator.await(() -> c.getState() == 17));
        Emulator.press(c, -7);
        assertTrue(Emulator.await(() -> c.getState() == 6));
        search(c, "nobody-like-this");
        assertTrue(Emulator.await(() -> MainController.screenManager.getActiveWindow() == c.mainScreen
            && c.dialogPopup.code == 101));
        assertEquals(6, c.getState());
        dave.close();
    }

    /** Types the text into the search field and chooses Search in Options. */
    private static void search(MainController c, String text) throws Exception {
        Emulator.type(c, text);
        Emulator.choose(c, 51);
    }

    /** The profile card has no Options key: the middle key opens its Options; then the row. */
    static void option(MainController c, int code) throws Exception {
        Emulator.await(() -> MainController.screenManager.getActiveWindow() == null);
        Emulator.press(c, -5);
        Emulator.await(() -> c.optionsWindow.visible);
        for (int i = 0; i < 10; i++) {
            Item row = c.optionsList.getSelectedItem();
            if (row instanceof MenuItem && ((MenuItem) row).code == code) {
                Emulator.press(c, -5);
                return;
            }
            Thread.sleep(200);
            c.handleKeyPress(-2);
        }
        throw new IllegalStateException("no Options row " + code);
    }
}
