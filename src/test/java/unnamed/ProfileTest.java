package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import standin.Peer;

/** The own profile form (state 27) shows the server's fields; an edited save is kept, an unchanged one sends none. */
public class ProfileTest {

    private static String[] form(MainController c) throws Exception {
        TextInputScreen[] fields = (TextInputScreen[]) Emulator.field(c, "fields");
        String[] texts = new String[5];
        for (int i = 0; i < 5; i++) {
            texts[i] = fields[i].getText();
        }
        return texts;
    }

    /** Waits for the "saved" notice and closes it with its OK key. */
    private static void saved(MainController c) throws Exception {
        assertTrue("saved", Emulator.await(() -> c.getState() == 2
            && MainController.screenManager.getActiveWindow() == c.mainScreen && c.dialogPopup.code == 91));
        Emulator.press(c, -6);
    }

    private static void openProfile(MainController c) throws Exception {
        Emulator.choose(c, 74);
        Emulator.pick(c, 299);
        assertTrue(Emulator.await(() -> c.getState() == 27 && form(c)[0].equals("Alice Archer")));
    }

    @Test
    public void profileShowsTheServersFieldsAndKeepsAnEdit() throws Exception {
        MainController c = Emulator.start();
        assertTrue(Emulator.signIn(c, "alice", "wonderland"));
        openProfile(c);
        assertArrayEquals(new String[] {"Alice Archer", "Back after lunch", "alice@example.org", "", ""}, form(c));
        // saved unchanged: the request holds no field (the reply is held back until it is checked)
        synchronized (SessionCore.workerThread) {
            Emulator.press(c, -6);
            assertArrayEquals(new String[5], MainController.client.core.filters);
        }
        saved(c);
        openProfile(c);
        Emulator.press(c, -2);
        Emulator.type(c, "Gone fishing");
        Emulator.press(c, -6);
        saved(c);
        Emulator.choose(c, 7);
        assertTrue(Emulator.await(() -> c.getState() == 1 && !Emulator.server.isOnline("alice")));
        Peer alice = new Peer(Emulator.server, "alice", "wonderland");
        assertEquals("the stand-in kept it", "Gone fishing", Peer.get(alice.expect(32), 46));
        alice.close();
        assertTrue(Emulator.signIn(c, "alice", "wonderland"));
        openProfile(c);
        assertEquals("Gone fishing", form(c)[1]);
    }
}
