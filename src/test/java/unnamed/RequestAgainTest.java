/*
 * Connects alice as a peer, signs dave in on the client and resends his pending request from the
 * menu; alice must then get a second request with dave's handle and the client's stock request
 * text.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import standin.Peer;

/** Sending the authorization request again reaches the other account again. */
public class RequestAgainTest {

    @Test
    public void requestSentAgainReachesTheOtherAccount() throws Exception {
        MainController c = Emulator.start();
        Peer alice = new Peer(Emulator.server, "alice", "wonderland");
        // This expect takes the request queued from the data file, so the next one alice gets can
        // only be the resent one.
        assertNotNull("dave's first request, from the data file", alice.expect(41));
        assertTrue(Emulator.signIn(c, "dave", "diver"));
        ContactBook contacts = MainController.client.state.contacts;
        assertTrue("alice is listed, pending", Emulator.await(() -> contacts.size() == 1 && contacts.findByKey("alice").status == 8));
        Emulator.choose(c, 16);
        Bundle again = alice.expect(41);
        assertNotNull("the request reached alice again", again);
        assertEquals("dave", Peer.get(again, 8));
        assertEquals(LocalizedText.getString((short) 158), Peer.get(again, 30));
        alice.close();
    }
}
