/*
 * One TCP connection of the stand-in server: the packet framing, the handshake and the two
 * RC4-drop768 streams, as the client's ServerConnection and SessionWorker do them.
 *
 * Packet: LEN (varint, the exact size of BODY) BODY CHK (4 bytes, little-endian): CHK is the
 * client's Checksum over BODY, unkeyed up to hello 19 / key offer 22 / key exchange 21 and keyed
 * with K_h from welcome 20 (S->C) and settings 23 (C->S) on. From those packets on every byte,
 * LEN and CHK included, is XORed with one continuous stream per direction (K_s S->C, K_c C->S).
 *
 * Handshake: ->19 {76 client nonce} <-22 {91 signed block, 78 server nonce} ->21 {79 secret
 * under N2, 123 user data under K_u} <-20 welcome. Each key is SHA-1(secret | client nonce |
 * server nonce | label). Field 123 must carry (122) a token the portal issued, else the
 * connection is closed. Every later message goes to Server.received.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import unnamed.Bundle;
import unnamed.Checksum;
import unnamed.Rc4Cipher;

final class Connection implements Runnable {

    /** Kind 22 field 91: {83,75} then R^D1 mod N1 (128 bytes), the same block every time. */
    static final byte[] KEY_BLOCK = keyBlock();

    static final byte[] LABEL_CLIENT = {99, 108, 105, 101, 110, 116};
    static final byte[] LABEL_SERVER = {115, 101, 114, 118, 101, 114};
    static final byte[] LABEL_HASH = {104, 97, 115, 104, 107, 101, 121};
    static final byte[] LABEL_USER = {35, 15, 6, 5, 91, 10, 15, 57};

    private final Server server;
    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    final String peer;

    /** 0 waits for hello 19, 1 for key exchange 21, 2 open. */
    private int stage;
    private byte[] clientNonce;
    private byte[] serverNonce;
    private Rc4Cipher inCipher;
    private Rc4Cipher outCipher;
    private byte[] inKey;
    private byte[] outKey;

    /** The account signed in on this connection, or null; guarded by the server. */
    volatile Account account;

    Connection(Server server, Socket socket, int number) throws IOException {
        this.server = server;
        this.socket = socket;
        this.in = socket.getInputStream();
        this.out = socket.getOutputStream();
        this.peer = "#" + number;
    }

    /** Who this connection is in the log: the signed-in handle, else its number. */
    String who() {
        Account a = account;
        return a != null ? a.handle + peer : peer;
    }

    public void run() {
        String why = "connection closed";
        try {
            while (true) {
                Bundle m = read(in, inCipher, inKey);
                Integer kind = Wire.integer(m, 5);
                if (kind == null) {
                    server.log(who() + ": message without kind, ignored");
                } else if (stage == 2) {
                    server.received(this, kind.intValue(), m);
                } else {
                    server.log(who() + " -> " + kind);
                    handshake(kind.intValue(), m);
                }
            }
        } catch (EOFException e) {
            // the client closed the connection
        } catch (IOException e) {
            why = e.getMessage() != null ? e.getMessage() : e.toString();
        } catch (RuntimeException e) {
            why = e.toString();
        } finally {
            close();
            server.closed(this, why);
        }
    }

    private void handshake(int kind, Bundle m) throws IOException {
        if (stage == 0 && kind == 19) {
            clientNonce = Wire.bytes(m, 76);
            serverNonce = new byte[20];
            server.random.nextBytes(serverNonce);
            Bundle offer = Wire.message(22);
            Wire.put(offer, 91, KEY_BLOCK);
            Wire.put(offer, 78, serverNonce);
            send(offer);
            stage = 1;
        } else if (stage == 1 && kind == 21) {
            byte[] secret = secret(Wire.bytes(m, 79));
            byte[] userKey = derive(secret, LABEL_USER);
            byte[] block = Wire.bytes(m, 123).clone();
            Rc4Cipher userCipher = new Rc4Cipher(userKey);
            for (int i = 0; i < block.length; i++) {
                block[i] = userCipher.crypt(block[i]);
            }
            Bundle user = Wire.decode(block);
            String token = Wire.string(user, 122);
            if (!server.issued(token)) {
                throw new IOException("key exchange 21 without a token the portal issued (" + token + ")");
            }
            server.log(who() + ": user data owner " + Wire.string(user, 8) + ", token " + token);
            inCipher = new Rc4Cipher(derive(secret, LABEL_CLIENT));
            inKey = derive(secret, LABEL_HASH);
            synchronized (this) {
                outCipher = new Rc4Cipher(derive(secret, LABEL_SERVER));
                outKey = inKey;
            }
            stage = 2;
            send(server.welcome());
        } else {
            throw new IOException("kind " + kind + " out of turn in the handshake");
        }
    }

    /** The 20-byte secret of field 79: {80,83} then c = M^65537 mod N2, M as BlockCipher.encodeBlock makes it. */
    private static byte[] secret(byte[] field) throws IOException {
        if (field == null || field.length != 50 || field[0] != 80 || field[1] != 83) {
            throw new IOException("key exchange 21: field 79 is not {80,83} and 48 bytes");
        }
        BigInteger c = new BigInteger(1, Arrays.copyOfRange(field, 2, 50));
        byte[] m = fixed(c.modPow(Keys.D2, Keys.N2), 48);
        byte[] secret = Arrays.copyOfRange(m, 7, 27);
        if (m[0] != 0x4B || m[6] != (byte) 0xBA || m[47] != (byte) 0xBC
                || !Arrays.equals(sha1(secret), Arrays.copyOfRange(m, 27, 47))) {
            throw new IOException("key exchange 21: the secret block does not decode");
        }
        return secret;
    }

    private byte[] derive(byte[] secret, byte[] label) {
        return sha1(secret, clientNonce, serverNonce, label);
    }

    static byte[] sha1(byte[]... parts) {
        try {
            MessageDigest d = MessageDigest.getInstance("SHA-1");
            for (byte[] p : parts) {
                d.update(p);
            }
            return d.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Big-endian, left-padded or with the sign byte dropped, to exactly n bytes. */
    static byte[] fixed(BigInteger v, int n) {
        byte[] b = v.toByteArray();
        byte[] r = new byte[n];
        int len = Math.min(b.length, n);
        System.arraycopy(b, b.length - len, r, n - len, len);
        return r;
    }

    private static byte[] keyBlock() {
        byte[] r = new byte[128];
        r[57] = 83;
        r[58] = 85;
        System.arraycopy(fixed(Keys.N2, 48), 0, r, 59, 48);
        r[127] = (byte) 0xBC;
        byte[] s = fixed(new BigInteger(1, r).modPow(Keys.D1, Keys.N1), 128);
        byte[] block = new byte[130];
        block[0] = 83;
        block[1] = 75;
        System.arraycopy(s, 0, block, 2, 128);
        return block;
    }

    // ---- packets

    /** One packet from in: decrypted with cipher (null: plain), its checksum keyed with key (null: unkeyed). */
    static Bundle read(InputStream in, Rc4Cipher cipher, byte[] key) throws IOException {
        int length = 0;
        int shift = 0;
        int b;
        do {
            b = readByte(in, cipher);
            length |= (b & 0x7F) << shift;
            shift += 7;
        } while ((b & 0x80) != 0 && shift < 35);
        if (length < 0 || length > (1 << 20)) {
            throw new IOException("packet length " + length);
        }
        byte[] packet = new byte[length + 4];
        int got = 0;
        while (got < packet.length) {
            int n = in.read(packet, got, packet.length - got);
            if (n < 0) {
                throw new EOFException();
            }
            got += n;
        }
        if (cipher != null) {
            for (int i = 0; i < packet.length; i++) {
                packet[i] = cipher.crypt(packet[i]);
            }
        }
        byte[] body = Arrays.copyOf(packet, length);
        int sent = (packet[length] & 0xFF) | (packet[length + 1] & 0xFF) << 8
                | (packet[length + 2] & 0xFF) << 16 | (packet[length + 3] & 0xFF) << 24;
        if (checksum(key, body) != sent) {
            throw new IOException("checksum mismatch");
        }
        return Wire.decode(body);
    }

    private static int readByte(InputStream in, Rc4Cipher cipher) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return cipher != null ? cipher.crypt((byte) b) & 0xFF : b;
    }

    private static int checksum(byte[] key, byte[] body) {
        Checksum c = new Checksum();
        c.reset(key);
        c.update(body);
        return c.getValue();
    }

    /** Frames, checksums, encrypts (from welcome 20 on) and writes one message; logs its kind. */
    synchronized void send(Bundle m) {
        byte[] bytes = packet(m, outKey, outCipher);
        server.log(who() + " <- " + Wire.integer(m, 5));
        try {
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            // the reading thread sees the closed connection and reports it
            close();
        }
    }

    /** The bytes of one packet: the checksum keyed with key (null: unkeyed), encrypted with cipher (null: plain). */
    static byte[] packet(Bundle m, byte[] key, Rc4Cipher cipher) {
        byte[] body = Wire.encode(m);
        int sum = checksum(key, body);
        ByteArrayOutputStream packet = new ByteArrayOutputStream(body.length + 9);
        Wire.varint(packet, body.length);
        packet.write(body, 0, body.length);
        packet.write(sum);
        packet.write(sum >> 8);
        packet.write(sum >> 16);
        packet.write(sum >>> 24);
        byte[] bytes = packet.toByteArray();
        if (cipher != null) {
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = cipher.crypt(bytes[i]);
            }
        }
        return bytes;
    }

    void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
