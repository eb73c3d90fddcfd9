package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

/**
 * A call to a contact or a typed number asks the stand-in for the number to dial (12 → 75)
 * and hands the tel: link to the emulator's platformRequest; a lookup with no answer times out.
 */
public class CallTest {

    private static final String REQUEST = "MIDlet requests that the device handle the following URL: ";

    /** The URLs the emulator reports as handed to platformRequest. */
    static List<String> platformRequests() {
        List<String> urls = new CopyOnWriteArrayList<String>();
        Message.addListener((level, title, text, e) -> {
            if (text != null && text.startsWith(REQUEST)) {
                urls.add(text.substring(REQUEST.length()));
            }
        });
        return urls;
    }

    @BeforeClass
    public static void phoneBook() throws Exception {
        File book = File.createTempFile("phonebook", ".txt");
        book.deleteOnExit();
        Files.write(book.toPath(), "1 | Balance | *100#\n".getBytes("UTF-8"));
        System.setProperty("pim.contacts", book.getPath());
    }

    @Test
    public void callsDialTheLookedUpNumberAndATimeoutIsShown() throws Exception {
        List<String> urls = platformRequests();
        MainController c = Emulator.start();
        // bob has a phone number, so the stand-in's call settings (24) turn calls on
        assertTrue(Emulator.signIn(c, "bob", "builder"));
        assertTrue(Emulator.await(() -> c.getCallMode() != 0
            && MainController.client.state.contacts.items.size() == 2 && c.itemList.getSelectedEntry() != null));
        // the notice that calls are available goes first
        assertTrue(Emulator.await(() -> c.dialogPopup.code == 184));
        assertTrue(Emulator.await(() -> MainController.screenManager.getActiveWindow() == null));
        // a contact: the stand-in answers a handle with the next line after the access number
        Emulator.choose(c, 3);
        assertTrue(Emulator.await(() -> urls.contains("tel:+441632960001")));
        assertTrue("the wait dialog closed", Emulator.await(() -> MainController.screenManager.getActiveWindow() == null));
        // a typed number on the number page: answered without a line, so the access number itself
        Emulator.press(c, -4);
        Emulator.press(c, -4);
        assertEquals(4, c.getState());
        Emulator.type(c, "01632960777");
        Emulator.choose(c, 3);
        assertTrue(urls.toString(), Emulator.await(() -> urls.contains("tel:+441632960000")));
        assertEquals(2, urls.size());
        // a number the stand-in does not answer, picked from the phone book (typing on the number
        // page makes the client resume its session first): the lookup times out
        Emulator.await(() -> MainController.screenManager.getActiveWindow() == null);
        Emulator.choose(c, 68);
        assertTrue(Emulator.await(() -> c.getState() == 21 && c.itemList.getSelectedEntry() != null));
        Emulator.press(c, -5);
        assertTrue(Emulator.await(() -> c.getState() == 4));
        Emulator.choose(c, 3);
        for (int i = 0; i < 4 && c.dialogPopup.code != 90; i++) {
            Emulator.await(() -> c.dialogPopup.code == 90 && MainController.screenManager.getActiveWindow() == c.mainScreen);
        }
        assertEquals("the lookup-timeout notice", 90, c.dialogPopup.code);
        assertEquals(2, urls.size());
    }
}
