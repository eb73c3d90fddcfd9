package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.net.URL;
import java.security.SecureRandom;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import unnamed.BlockCipher;
import unnamed.Bundle;
import unnamed.Rc4Cipher;

/**
 * A second account for the tests: a bare protocol client of the stand-in (the app keeps its state
 * in statics, so one JVM runs one app). It does the client's half of Connection's handshake, signs
 * in with kind 28, sends messages and queues every message it gets.
 */
public final class Peer {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    private final LinkedBlockingQueue<Bundle> received = new LinkedBlockingQueue<Bundle>();
    private Rc4Cipher inCipher;
    private Rc4Cipher outCipher;
    private byte[] hashKey;

    /** Connects to the server, signs in as handle and waits for the answer 73. */
    public Peer(Server server, String handle, String password) throws Exception {
        socket = new Socket("127.0.0.1", server.port());
        in = socket.getInputStream();
        out = socket.getOutputStream();
        byte[] clientNonce = new byte[20];
        RANDOM.nextBytes(clientNonce);
        // No cipher or hash key exists yet, so the server's nonce reply (field 78) is read with
        // nulls.
        send(Wire.put(Wire.message(19), 76, clientNonce));
        byte[] serverNonce = Wire.bytes(Connection.read(in, null, null), 78);
        byte[] secret = new byte[20];
        RANDOM.nextBytes(secret);
        byte[] field = new byte[50];
        field[0] = 80;
        field[1] = 83;
        // The secret, after BlockCipher.encodeBlock, is raised to 65537 modulo Keys.N2. The result
        // is written as a fixed 48 bytes after the two leading bytes, filling the 50-byte field.
        System.arraycopy(Connection.fixed(new BigInteger(1, BlockCipher.encodeBlock(secret, 0))
            .modPow(BigInteger.valueOf(65537), Keys.N2), 48), 0, field, 2, 48);
        Bundle user = new Bundle();
        Wire.put(user, 122, token(server));
        Wire.put(user, 8, handle);
        byte[] block = Wire.encode(user);
        // The token and handle block is encrypted byte by byte under the LABEL_USER stream. Only a
        // side holding the secret and both nonces can read it.
        Rc4Cipher userCipher = new Rc4Cipher(Connection.sha1(secret, clientNonce, serverNonce, Connection.LABEL_USER));
        for (int i = 0; i < block.length; i++) {
            block[i] = userCipher.crypt(block[i]);
        }
        Bundle exchange = Wire.put(Wire.message(21), 79, field);
        send(Wire.put(exchange, 123, block));
        // Both ciphers and hashKey must be set before the reader thread starts and before the
        // first send. From here on, packet and read use them.
        outCipher = new Rc4Cipher(Connection.sha1(secret, clientNonce, serverNonce, Connection.LABEL_CLIENT));
        inCipher = new Rc4Cipher(Connection.sha1(secret, clientNonce, serverNonce, Connection.LABEL_SERVER));
        hashKey = Connection.sha1(secret, clientNonce, serverNonce, Connection.LABEL_HASH);
        new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        // The loop ends only on IOException, for instance once close shuts the
                        // socket.
                        received.add(Connection.read(in, inCipher, hashKey));
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        }, "peer-" + handle).start();
        Bundle login = Wire.put(Wire.message(28), 8, handle);
        send(Wire.put(login, 64, password));
        // expect returns null after 10 s instead of throwing, so a missing 73 goes unnoticed here.
        expect(73);
    }

    private static String token(Server server) throws IOException {
        // Reads at most 256 bytes of the portal page and keeps what follows the first '=',
        // trimmed. For example, "t=abc\n" gives "abc". With no '=', indexOf gives -1, so the whole
        // text is kept.
        DataInputStream page = new DataInputStream(new URL("http://127.0.0.1:" + server.portalPort() + "/").openStream());
        byte[] body = new byte[256];
        int n = 0;
        // Stops at end of stream or once the buffer is full, when the requested length is 0 and
        // read returns 0.
        for (int r; (r = page.read(body, n, body.length - n)) > 0;) {
            n += r;
        }
        page.close();
        String text = new String(body, 0, n, "ISO-8859-1");
        return text.substring(text.indexOf('=') + 1).trim();
    }

    /** A new message of that kind (field 5), as Wire makes it. */
    public static Bundle message(int kind) {
        return Wire.message(kind);
    }

    /**
     * Picks the Wire overload by runtime type; any other type goes through the Bundle cast.
     */
    public static Bundle put(Bundle b, int key, Object value) {
        if (value instanceof Integer) {
            return Wire.put(b, key, ((Integer) value).intValue());
        } else if (value instanceof String) {
            return Wire.put(b, key, (String) value);
        } else if (value instanceof int[]) {
            return Wire.put(b, key, (int[]) value);
        }
        return Wire.put(b, key, (Bundle) value);
    }

    public static Object get(Bundle b, int key) {
        return Wire.get(b, key);
    }

    /** The next message of that kind within 10 s (others before it are dropped), or null. */
    public Bundle expect(int kind) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Each poll waits only for the time left, so the 10 s deadline holds across messages.
        // Messages of other kinds are taken off the queue and lost.
        for (long left; (left = end - System.currentTimeMillis()) > 0;) {
            Bundle m = received.poll(left, TimeUnit.MILLISECONDS);
            if (m != null && Wire.integer(m, 5).intValue() == kind) {
                return m;
            }
        }
        return null;
    }

    /**
     * Synchronized so packets from concurrent callers don't interleave on the socket and
     * outCipher's keystream follows write order.
     */
    public synchronized void send(Bundle m) throws IOException {
        out.write(Connection.packet(m, hashKey, outCipher));
        out.flush();
    }

    public void close() throws IOException {
        socket.close();
    }
}
