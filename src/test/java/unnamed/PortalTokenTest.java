package unnamed;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;

/** The stand-in refuses, in the key exchange, a session token its portal never issued. */
public class PortalTokenTest {

    @Test
    public void tokenTheStandInNeverIssuedIsRefused() throws Exception {
        MainController c = Emulator.start();
        HttpServer forged = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        forged.createContext("/", exchange -> {
            byte[] body = "sessionID=forged-token".getBytes("US-ASCII");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        forged.start();
        System.setProperty("http.proxyPort", "" + forged.getAddress().getPort());
        assertFalse(Emulator.signIn(c, "alice", "wonderland"));
        assertFalse(Emulator.server.isOnline("alice"));
        forged.stop(0);
        assertNotEquals(2, c.getState());
    }
}
