package unnamed;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;

/** The portal's token read out of its page; the stand-in refuses, in the key exchange, a token its portal never issued. */
public class PortalTokenTest {

    @Test
    public void tokenIsReadOutOfAMarkupPage() throws Exception {
        Emulator.start();
        HttpServer page = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        page.createContext("/", exchange -> {
            byte[] body = "<html><body class=\"login\">\nsessionID=abc123\n<p>Signed in</p></body></html>".getBytes("US-ASCII");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        page.start();
        System.setProperty("http.proxyPort", "" + page.getAddress().getPort());
        String token = new SessionFetcher().getSessionId();
        page.stop(0);
        assertEquals("abc123", token);
    }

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
