package unnamed;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;

/** The portal's token read out of its page; the stand-in refuses, in the key exchange, a token its portal never issued. */
public class PortalTokenTest {

    /** A portal that answers every request with the page, reached through the app's HTTP proxy setting. */
    private static HttpServer portal(String page) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = page.getBytes("US-ASCII");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        return server;
    }

    @Test
    public void tokenIsReadOutOfAMarkupPage() throws Exception {
        Emulator.start();
        HttpServer page = portal("<html><body class=\"login\">\nsessionID=abc123\n<p>Signed in</p></body></html>");
        String token = new SessionFetcher().getSessionId();
        page.stop(0);
        assertEquals("abc123", token);
    }

    @Test
    public void tokenTheStandInNeverIssuedIsRefused() throws Exception {
        MainController c = Emulator.start();
        HttpServer forged = portal("sessionID=forged-token");
        assertFalse(Emulator.signIn(c, "alice", "wonderland"));
        assertFalse(Emulator.server.isOnline("alice"));
        forged.stop(0);
        assertNotEquals(2, c.getState());
    }
}
