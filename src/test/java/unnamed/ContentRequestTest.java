package unnamed;

import static org.junit.Assert.*;

import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;

import org.junit.Test;

/**
 * Another app's content-handler requests, posted through the registry stand-in as
 * otherapp.ContentRequest does, are answered by ContentRequestHandler.
 */
public class ContentRequestTest {

    private static Invocation post(String type, String action, String... args) {
        Invocation invocation = new Invocation(null, type, null, true, action);
        invocation.setArgs(args);
        Registry.post("impl.MainMIDlet", invocation);
        return invocation;
    }

    @Test
    public void requestsOfOtherAppsAreAnswered() throws Exception {
        // a free port for the registry's loopback listener, which the test does not use
        System.setProperty("content.port", "0");
        MainController c = Emulator.start();
        assertTrue(Emulator.signIn(c, "alice", "wonderland"));
        assertTrue(Emulator.await(() -> MainController.client.state.contacts.items.size() == 2));
        ServerEntry first = MainController.client.state.contacts.getItemAt(0);
        // contact open: the status text of the contact at that index, the arguments kept around it
        Invocation open = post("contact", "open", "0", "x");
        assertEquals(Invocation.OK, open.getStatus());
        assertArrayEquals(new String[] {"0", LocalizedText.getString(LocalizedText.statusTextId((short) first.status)), null, "x"},
            open.getArgs());
        assertEquals(Invocation.ERROR, post("contact", "open", "7", "x").getStatus());
        assertEquals(Invocation.ERROR, post("contact", "open").getStatus());
        // contact execute Chat: the contact is shown (its profile is asked for)
        assertEquals(Invocation.OK, post("contact", "execute", "Chat", "x", "0").getStatus());
        assertTrue(Emulator.await(() -> c.getState() == 14 && c.currentEntry == first));
        assertEquals(Invocation.ERROR, post("contact", "execute", "Chat", "x", "9").getStatus());
        // own status: unavailable, then available, confirmed by the server (3)
        assertEquals(Invocation.OK, post("contact/myself", "execute", "Unavailable").getStatus());
        assertTrue(Emulator.await(() -> MainController.client.state.descriptor.status == 1));
        Invocation myself = post("contact/myself", "open", "x", "y");
        assertArrayEquals(new String[] {"x", LocalizedText.getString(LocalizedText.statusTextId((short) 1)), null, "y"},
            myself.getArgs());
        assertEquals(Invocation.OK, post("contact/myself", "execute", "Available").getStatus());
        assertTrue(Emulator.await(() -> MainController.client.state.descriptor.status == 2));
        // a phone number: an empty status
        assertArrayEquals(new String[] {"x", "", null, "y"}, post("contact/tel", "open", "x", "y").getArgs());
    }
}
