package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** The client refuses a key offer whose signature fails. */
public class HandshakeTest {

    @Test
    public void keyOfferWithABadSignatureIsRefused() throws Exception {
        MainController c = Emulator.start();
        final ServerSocket relay = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try {
                Socket client = relay.accept();
                Socket server = new Socket("127.0.0.1", Emulator.server.port());
                pipe(client.getInputStream(), server.getOutputStream());
                // the first server packet is the plaintext key offer: spoil its signed block
                DataInputStream in = new DataInputStream(server.getInputStream());
                int length = 0;
                int shift = 0;
                int b;
                byte[] head = new byte[5];
                int headLength = 0;
                do {
                    b = in.readUnsignedByte();
                    head[headLength++] = (byte) b;
                    // The length prefix carries 7 bits per byte, low group first, and a set high
                    // bit means another byte follows. For example, 0xAC 0x02 gives 44 | (2 << 7) =
                    // 300. The raw prefix bytes are kept in head so they can be resent unchanged.
                    length |= (b & 0x7F) << shift;
                    shift += 7;
                } while ((b & 0x80) != 0);
                byte[] packet = new byte[length + 4];
                in.readFully(packet);
                for (int i = 0; i + 1 < length; i++) {
                    // The bit flipped is the lowest one of the byte 60 places after the first pair
                    // 83, 75.
                    if (packet[i] == 83 && packet[i + 1] == 75) {
                        packet[i + 60] ^= 1;
                        break;
                    }
                }
                // The checksum is computed again over the altered body and stored low byte first
                // in the four trailing bytes, so it matches the changed contents.
                Checksum checksum = new Checksum();
                checksum.reset(null);
                for (int i = 0; i < length; i++) {
                    checksum.update(packet[i]);
                }
                int value = checksum.getValue();
                for (int i = 0; i < 4; i++) {
                    packet[length + i] = (byte) (value >>> (8 * i));
                }
                OutputStream out = client.getOutputStream();
                out.write(head, 0, headLength);
                out.write(packet);
                pipe(in, out);
            } catch (Exception e) {
            }
        }).start();
        MainController.client.setServerAddress("127.0.0.1:" + relay.getLocalPort());
        assertFalse(Emulator.signIn(c, "alice", "wonderland"));
        assertFalse(Emulator.server.isOnline("alice"));
        relay.close();
        // State 2 is the contact list that signIn waits for.
        assertNotEquals(2, c.getState());
    }

    /**
     * Copies in to out on a new thread until end of stream or an error.
     */
    private static void pipe(InputStream in, OutputStream out) {
        new Thread(() -> {
            try {
                byte[] buffer = new byte[512];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } catch (Exception e) {
            }
        }).start();
    }
}
