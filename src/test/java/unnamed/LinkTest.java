package unnamed;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

/**
 * The server's web address (73 field 133) opens through platformRequest with
 * "http://" added; the help page (state 3) shows its styled text, scrolls, and opens its links.
 */
public class LinkTest {

    @Test
    public void webAddressAndHelpPageLinksOpen() throws Exception {
        List<String> urls = CallTest.platformRequests();
        MainController c = Emulator.start();
        assertTrue(Emulator.signIn(c, "carol", "singer"));
        // Options, the web page: the stand-in sends the address without the scheme
        Emulator.choose(c, 0);
        assertTrue(Emulator.await(() -> urls.contains("http://127.0.0.1:" + Emulator.server.portalPort() + "/account")));
        // the Options popup stays open after the web link (CommandMenu returns before closing it)
        Emulator.press(c, -7);
        assertTrue(Emulator.await(() -> MainController.screenManager.getActiveWindow() == null));
        assertEquals(1, urls.size());
        // Options, help: a text page that scrolls by lines until its link comes into view
        Emulator.choose(c, 1);
        assertTrue(Emulator.await(() -> c.getState() == 3));
        ScrollableList page = (ScrollableList) MainController.screenManager.getSelectedItem();
        for (int i = 0; i < 20 && page.getSelectedText() == null; i++) {
            Emulator.press(c, -2);
        }
        assertEquals("www.example.org/help", page.getSelectedText());
        // the middle key and the Open soft key both add "http://"
        Emulator.press(c, -5);
        assertTrue(Emulator.await(() -> urls.size() == 2));
        assertEquals("http://www.example.org/help", urls.get(1));
        assertEquals(LocalizedText.getString((short) 66), ScrollListCanvas.getLeftCommand().getLabel());
        Emulator.press(c, -6);
        assertTrue(Emulator.await(() -> urls.size() == 3));
        assertEquals("http://www.example.org/help", urls.get(2));
        assertEquals(3, c.getState());
    }
}
