/*
 * Checks the connection's socket layer inside the running emulator, with two tests. The first
 * sends one packet holding an entry of each type 0 to 6, one of them a nested packet, through a
 * loopback echo server. It then compares what the connection's listener hands back with what was
 * sent. The second fills a server's accept queue so that a SocketOpener's open hangs, fails the
 * opener from the test thread, and then accepts the late socket to see that it was closed.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.Test;

/**
 * A packet written by the connection's framing comes back through its reader, entry types 0 to 6;
 * a socket that opens after its open was given up is closed.
 */
public class FramingTest {

    @Test
    public void packetOfEveryEntryTypeIsReadBackAsWritten() throws Exception {
        MainController controller = Emulator.start();
        // The echo server listens on a free loopback port with a backlog of 1, and serves the
        // single connection the test makes.
        final ServerSocket echo = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        // Copies every chunk read back to the sender until read returns end of stream; exceptions
        // are swallowed, so closing a socket just ends the thread.
        new Thread() {
            public void run() {
                try {
                    Socket s = echo.accept();
                    InputStream in = s.getInputStream();
                    OutputStream out = s.getOutputStream();
                    byte[] buffer = new byte[512];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } catch (Exception e) {
                }
            }
        }.start();
        // The one-element array carries the packet from the listener's thread to the test, and
        // also serves as the lock both sides wait and notify on.
        final Bundle[] received = new Bundle[1];
        ServerConnection connection = new ServerConnection(controller, new ObjectQueue(), MainController.client);
        connection.setListener(new MessageListener() {
            public void handleMessage(Bundle b) {
                synchronized (received) {
                    received[0] = b;
                    received.notifyAll();
                }
            }
            public void refresh() {
            }
            public void release() {
            }
        });
        // Pointing the connection at the echo server means each byte the framing writes is read
        // straight back by the connection's own reader.
        connection.setHost("127.0.0.1:" + echo.getLocalPort());
        Bundle nested = new Bundle(2);
        nested.addEntry(new Payload(9, 3, "inner"));
        nested.addEntry(new Payload(10, 0, new Integer(300)));
        Bundle packet = new Bundle(8);
        packet.addEntry(new Payload(5, 0, new Integer(19)));
        // Key 200 lies above 127, and the value 1L << 40 needs more than 32 bits.
        packet.addEntry(new Payload(200, 1, new Long(1L << 40)));
        packet.addEntry(new Payload(7, 2, new byte[] {127, 0, 0, 1, 0x23, 0x32}));
        packet.addEntry(new Payload(8, 3, "na\u00efve"));
        packet.addEntry(new Payload(11, 4, new byte[] {1, 2, (byte) 0xFF}));
        packet.addEntry(new Payload(12, 5, nested));
        // The int values span 0 to 70000 and sit on both sides of 127 and 128.
        packet.addEntry(new Payload(13, 6, new int[] {0, 127, 128, 70000}));
        // Sending while holding the lock means the listener cannot notify before wait has released
        // it, so the reply is never missed. After 5 s without a reply, received[0] stays null and
        // the next assertion fails.
        synchronized (received) {
            connection.sendPacket(packet, true);
            received.wait(5000);
        }
        connection.disconnect();
        echo.close();
        Bundle back = received[0];
        assertNotNull("the echoed packet was read", back);
        assertEquals(19, back.getInteger(5).intValue());
        // Entry 1 is found by its position, so this relies on the reader keeping the order the
        // entries were written in.
        assertEquals(1L << 40, ((Long) ((Payload) back.entries.elementAt(1)).payload).longValue());
        assertArrayEquals(new byte[] {127, 0, 0, 1, 0x23, 0x32}, ((Payload) back.entries.elementAt(2)).getByteArray());
        assertEquals("na\u00efve", back.getString(8));
        assertArrayEquals(new byte[] {1, 2, (byte) 0xFF}, back.getBytes(11));
        Bundle inner = back.getTable(12);
        assertEquals("inner", inner.getString(9));
        assertEquals(300, inner.getInteger(10).intValue());
        assertArrayEquals(new int[] {0, 127, 128, 70000}, back.getIntArray(13));
        assertEquals("the connection appends field 80", 0, back.getInteger(80).intValue());
    }

    @Test
    public void socketOpenedAfterTheOpenFailedIsClosed() throws Exception {
        Emulator.start();
        ServerSocket busy = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        // a full accept queue: a further open waits until the server accepts
        int queued = 0;
        try {
            for (; ; queued++) {
                new Socket().connect(busy.getLocalSocketAddress(), 500);
            }
        } catch (SocketTimeoutException e) {
        }
        final SocketOpener opener = new SocketOpener("127.0.0.1:" + busy.getLocalPort());
        // connect blocks while the queue is full, so it runs on its own thread.
        new Thread(() -> {
            try {
                opener.connect();
            } catch (Exception e) {
            }
        }).start();
        Thread.sleep(500);
        // the connection's timer gives up on the open
        opener.fail(new IOException());
        // The 10 s accept timeout keeps a missing socket from hanging the test.
        busy.setSoTimeout(10000);
        // The queued sockets are accepted first, so the next accept yields the opener's socket.
        for (int i = 0; i < queued; i++) {
            busy.accept();
        }
        Socket late = busy.accept();
        late.setSoTimeout(5000);
        // A read of -1 is end of stream, meaning the opener closed its end. If the socket stayed
        // open, the read would time out after 5 s and throw.
        assertEquals("the late socket is closed", -1, late.getInputStream().read());
        busy.close();
    }
}
