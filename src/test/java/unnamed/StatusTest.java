package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import standin.Peer;

/** A status chosen in the own-status menu (state 20) goes to the server, the header and the contacts. */
public class StatusTest {

    @Test
    public void chosenStatusIsSentShownAndSeenByAContact() throws Exception {
        MainController c = Emulator.start();
        Peer bob = new Peer(Emulator.server, "bob", "builder");
        assertTrue(Emulator.signIn(c, "alice", "wonderland"));
        Emulator.choose(c, 74);
        assertTrue(Emulator.await(() -> c.getState() == 20));
        Emulator.pick(c, 3);
        ListRow header = (ListRow) Emulator.field(c, "header");
        assertTrue("the header shows the status", Emulator.await(() -> header.defaultIcon == 3));
        assertEquals("back on the contact list", 2, c.getState());
        // bob lists alice as contact 1: the push holds (1 << 8) | 3
        int[] seen = null;
        for (Object m; !Arrays.equals(seen, new int[] {1 << 8 | 3}) && (m = bob.expect(1)) != null;) {
            seen = (int[]) Peer.get((Bundle) m, 12);
        }
        assertArrayEquals("bob sees alice's status", new int[] {1 << 8 | 3}, seen);
        bob.close();
    }
}
