package unnamed;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** An SMS on the app's port (the stand-in's loopback port) makes a disconnected client sign in again. */
public class SmsWakeUpTest {

    @Test
    public void smsReconnects() throws Exception {
        // a free port instead of 16001, so that other runs on this machine do not get the message
        try (ServerSocket free = new ServerSocket(0)) {
            LocalizedText.smsPort = free.getLocalPort();
        }
        MainController c = Emulator.start();
        assertTrue(Emulator.signIn(c, "dave", "diver"));
        assertTrue(Emulator.server.isOnline("dave"));
        // the connection is lost while signed in (as the controller drops it, e.g. in showNotify)
        c.disconnect();
        assertTrue(Emulator.await(() -> !Emulator.server.isOnline("dave")));
        Thread.sleep(2000);
        assertFalse("nothing reconnects on its own", Emulator.server.isOnline("dave"));
        new Socket("127.0.0.1", LocalizedText.smsPort).close();
        assertTrue(Emulator.await(() -> Emulator.server.isOnline("dave") && c.isConnected()));
    }
}
