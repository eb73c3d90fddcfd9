/*
 * The stand-in for the client's server: a plain Java 8 program (not part of the MIDlet) that
 * speaks the client's wire protocol on a loopback TCP port and serves the session-token portal on
 * another. Accounts, contact lists and pending authorization requests come from a data file
 * (accounts.txt beside this file); changes live in memory while the server runs.
 *
 *   java -cp target/classes standin.Server [--port 9010] [--portal 9080]
 *        [--data stubs/standin/accounts.txt] [--version V]
 *
 * (mvn -B -q -DskipTests package exec:exec@server starts it with the pom's ports.) Both ports bind
 * 127.0.0.1 only. The app reaches the portal through the JVM's HTTP proxy settings
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<portal>): the portal answers every GET with
 * "sessionID=<fresh token>", and key exchange 21 is accepted only with a token it issued.
 * --version V sends field 88 = V in every welcome 20 ("3.2.0.90" offers an upgrade, "F3.2.0.90"
 * forces one), with the upgrade text (89) and address (149).
 *
 * Sign-in: 28 (or 29, which first makes the account when the handle is free) is answered with
 * 73 {61 session key, 133 web address}, then the pushes 80 timer periods, 32 own profile,
 * 37 contact list, 1 presence, 41 per pending authorization request; or with 74 {124 reason}:
 * 2 = wrong handle or password, 3 = handle taken (kind 29). A login whose field 61 is the
 * account's live key resumes it (same key back); any other login gets a fresh key, and an older
 * connection of that account gets 74 {124=0} (signed out). 35 signs out (74 {124=0}, the key is
 * dropped); a closed connection only goes offline. Contacts see each change as a kind 1 push.
 *
 * Signed in: 36 {11 token} gets 37 with the rows changed since that token (all at 0), 0 {11
 * position} gets 1 with the presence changed since that position (all at 0); a token or position
 * the server never gave gets 27 {98=70, 145}. 2 {10 status} is stored, pushed to contacts (1) and
 * answered with 3 {10, 145 if sent}. 30 gets 32 (own profile); 31 {9, 46, 40, 41, 42} stores the
 * profile, answers 32 with 145 and pushes the changed row (37) to the contacts who list the user;
 * 31 {55, 56} is stored (55 comes back in 32) without a reply. 45 {6 contact id} gets 46, the
 * contact's profile. Other kinds are logged and ignored for now. One log line per message kind
 * received (->) and sent (<-) on stdout.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.Bundle;

public final class Server {

    /** Kind 74 field 124 reasons of the stand-in (the client shows reasons 2..11 as errors). */
    static final int SIGNED_OUT = 0;
    static final int WRONG_LOGIN = 2;
    static final int HANDLE_TAKEN = 3;

    /** Kind 80: sync-poll period (140) and background-reconnect delay (141), in seconds. */
    private static final int SYNC_PERIOD = 120;
    private static final int RECONNECT_DELAY = 30;

    final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts;
    private final ServerSocket listener;
    private final ServerSocket portal;
    private final Thread acceptThread;
    private final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());
    private final List<Connection> connections = new ArrayList<Connection>();
    private int connectionCount;
    private int presencePosition = 1;
    private volatile String version;
    private volatile boolean stopped;

    private Server(int port, int portalPort, String dataFile) throws IOException {
        accounts = Account.load(dataFile);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        listener = new ServerSocket(port, 50, loopback);
        try {
            portal = new ServerSocket(portalPort, 50, loopback);
        } catch (IOException e) {
            listener.close();
            throw e;
        }
        acceptThread = daemon(new Runnable() {
            public void run() {
                accept();
            }
        }, "standin-accept");
        daemon(new Runnable() {
            public void run() {
                servePortal();
            }
        }, "standin-portal");
    }

    public static void main(String[] args) throws Exception {
        int port = 9010;
        int portalPort = 9080;
        String data = "stubs/standin/accounts.txt";
        String version = null;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (i + 1 < args.length && a.equals("--port")) {
                port = Integer.parseInt(args[++i]);
            } else if (i + 1 < args.length && a.equals("--portal")) {
                portalPort = Integer.parseInt(args[++i]);
            } else if (i + 1 < args.length && a.equals("--data")) {
                data = args[++i];
            } else if (i + 1 < args.length && a.equals("--version")) {
                version = args[++i];
            } else {
                System.err.println("usage: standin.Server [--port N] [--portal N] [--data FILE] [--version V]");
                System.exit(2);
            }
        }
        Server server = start(port, portalPort, data);
        server.setVersion(version);
        server.log("listening on 127.0.0.1:" + server.port() + ", portal http://127.0.0.1:" + server.portalPort()
                + "/, " + server.accounts.size() + " accounts from " + data);
        server.acceptThread.join();
    }

    /** Starts the server (port 0 picks a free port); its threads are daemons. */
    public static Server start(int port, int portalPort, String dataFile) throws IOException {
        return new Server(port, portalPort, dataFile);
    }

    public void stop() {
        stopped = true;
        try {
            listener.close();
        } catch (IOException ignored) {
        }
        try {
            portal.close();
        } catch (IOException ignored) {
        }
        synchronized (this) {
            for (Connection c : new ArrayList<Connection>(connections)) {
                c.close();
            }
        }
    }

    public int port() {
        return listener.getLocalPort();
    }

    public int portalPort() {
        return portal.getLocalPort();
    }

    /** Operator notice: kind 5 {14 text, 15 type 1} to the user's session, if signed in. */
    public synchronized void notice(String handle, String text) {
        Account a = accounts.get(Account.key(handle));
        if (a != null && a.link != null) {
            Bundle m = Wire.message(5);
            Wire.put(m, 14, text);
            Wire.put(m, 15, 1);
            a.link.send(m);
        }
    }

    /** Field 88 of later welcomes 20; null or "" sends none. */
    public void setVersion(String version) {
        this.version = version;
    }

    public synchronized boolean isOnline(String handle) {
        Account a = accounts.get(Account.key(handle));
        return a != null && a.link != null;
    }

    void log(String line) {
        System.out.println("standin: " + line);
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private void accept() {
        while (!stopped) {
            try {
                Socket s = listener.accept();
                Connection c;
                synchronized (this) {
                    c = new Connection(this, s, ++connectionCount);
                    connections.add(c);
                }
                log(c.who() + ": connected from port " + s.getPort());
                daemon(c, "standin-connection" + c.peer);
            } catch (IOException e) {
                if (!stopped) {
                    log("accept failed: " + e);
                }
            }
        }
    }

    // ---- the session-token portal

    private void servePortal() {
        while (!stopped) {
            try {
                Socket s = portal.accept();
                try {
                    s.setSoTimeout(5000);
                    BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
                    String request = r.readLine();
                    String line;
                    while ((line = r.readLine()) != null && line.length() > 0) {
                        // headers are not needed
                    }
                    String status = "405 Method Not Allowed";
                    String body = "";
                    if (request != null && request.startsWith("GET ")) {
                        byte[] t = new byte[16];
                        random.nextBytes(t);
                        String token = hex(t);
                        tokens.add(token);
                        status = "200 OK";
                        body = "sessionID=" + token;
                        log("portal: " + request + " -> token " + token);
                    } else {
                        log("portal: " + request + " -> 405");
                    }
                    OutputStream out = s.getOutputStream();
                    out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/plain\r\nContent-Length: " + body.length()
                            + "\r\nConnection: close\r\n\r\n" + body).getBytes("ISO-8859-1"));
                    out.flush();
                } finally {
                    s.close();
                }
            } catch (IOException e) {
                if (!stopped) {
                    log("portal: " + e);
                }
            }
        }
    }

    boolean issued(String token) {
        return token != null && tokens.contains(token);
    }

    private static String hex(byte[] b) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            s.append(Character.forDigit((b[i] >> 4) & 15, 16)).append(Character.forDigit(b[i] & 15, 16));
        }
        return s.toString();
    }

    // ---- messages

    /** Kind 20: server time (144), a connector name (65, which the client sends back as 65), the version. */
    Bundle welcome() {
        Bundle m = Wire.message(20);
        Wire.put(m, 144, (int) (System.currentTimeMillis() / 1000L));
        Wire.put(m, 65, "standin");
        String v = version;
        if (v != null && v.length() > 0) {
            boolean forced = v.charAt(0) == 'F';
            String number = forced ? v.substring(1) : v;
            Wire.put(m, 88, v);
            Wire.put(m, 89, forced ? "Version " + number + " of the app is required. Please upgrade."
                    : "Version " + number + " of the app is available.");
            Wire.put(m, 149, "http://127.0.0.1:" + portalPort() + "/download");
            Wire.put(m, 150, "");
        }
        return m;
    }

    /** A message of a signed-in or handshaken connection. */
    synchronized void received(Connection c, int kind, Bundle m) {
        try {
            if (kind == 28 || kind == 29) {
                log(c.who() + " -> " + kind);
                signIn(c, kind, m);
            } else if (kind == 35) {
                log(c.who() + " -> " + kind);
                signOut(c);
            } else if (c.account != null && (kind == 0 || kind == 2 || kind == 30 || kind == 31 || kind == 36
                    || kind == 45)) {
                log(c.who() + " -> " + kind);
                signedIn(c, c.account, kind, m);
            } else {
                log(c.who() + " -> " + kind + " (ignored)");
            }
        } catch (ClassCastException e) {
            log(c.who() + ": kind " + kind + " has a field of the wrong type, ignored");
        }
    }

    synchronized void closed(Connection c, String why) {
        connections.remove(c);
        log(c.who() + ": left (" + why + ")");
        Account a = c.account;
        c.account = null;
        if (a != null && a.link == c) {
            a.link = null;
            presenceChanged(a);
        }
    }

    private void signIn(Connection c, int kind, Bundle m) {
        String handle = Wire.string(m, 8);
        String password = Wire.string(m, 64);
        byte[] key = Wire.bytes(m, 61);
        Account a = handle != null ? accounts.get(Account.key(handle)) : null;
        boolean resumes = a != null && a.key != null && key != null && Arrays.equals(key, a.key);
        if (kind == 29 && a == null && handle != null && handle.trim().length() > 0 && password != null) {
            String name = Wire.string(m, 9);
            a = new Account(handle.trim(), password, name != null && name.length() > 0 ? name : handle.trim());
            String email = Wire.string(m, 66);
            a.email = email != null ? email : "";
            accounts.put(Account.key(a.handle), a);
            log(a.handle + ": account made");
        } else if (kind == 29 && a != null && !resumes) {
            refuse(c, HANDLE_TAKEN);
            return;
        }
        if (a == null || password == null || !password.equals(a.password)) {
            refuse(c, WRONG_LOGIN);
            return;
        }
        if (c.account != null && c.account != a && c.account.link == c) {
            Account before = c.account;
            before.link = null;
            presenceChanged(before);
        }
        if (!resumes) {
            a.key = new byte[16];
            random.nextBytes(a.key);
        }
        Connection old = a.link;
        if (old != null && old != c) {
            if (!resumes) {
                old.send(Wire.put(Wire.message(74), 124, SIGNED_OUT));
            }
            old.account = null;
            if (resumes) {
                old.close();
            }
        }
        boolean cameOnline = a.link == null;
        if (cameOnline && !resumes) {
            a.status = Account.ONLINE;
        }
        a.link = c;
        c.account = a;
        log(a.handle + (resumes ? ": session resumed" : ": signed in with a new session key"));

        Bundle ok = Wire.message(73);
        Wire.put(ok, 61, a.key);
        Wire.put(ok, 133, "http://127.0.0.1:" + portalPort() + "/account");
        c.send(ok);

        Bundle periods = Wire.message(80);
        Wire.put(periods, 140, SYNC_PERIOD);
        Wire.put(periods, 141, RECONNECT_DELAY);
        c.send(periods);
        c.send(profile(a));
        c.send(contactList(a, 0));
        c.send(presence(a, 0));
        for (Account.Request r : a.requests) {
            Bundle q = Wire.message(41);
            Wire.put(q, 8, r.from.handle);
            Wire.put(q, 9, r.from.name);
            Wire.put(q, 30, r.text);
            Wire.put(q, 46, r.from.mood);
            c.send(q);
        }
        if (cameOnline) {
            presenceChanged(a);
        }
    }

    private void refuse(Connection c, int reason) {
        c.send(Wire.put(Wire.message(74), 124, reason));
    }

    private void signOut(Connection c) {
        c.send(Wire.put(Wire.message(74), 124, SIGNED_OUT));
        Account a = c.account;
        c.account = null;
        if (a != null && a.link == c) {
            a.key = null;
            a.link = null;
            presenceChanged(a);
        }
    }

    /** The requests of a signed-in user: 0, 2, 30, 31, 36, 45. */
    private void signedIn(Connection c, Account a, int kind, Bundle m) {
        if (kind == 36 || kind == 0) {
            int since = Wire.integer(m, 11).intValue();
            if (since < 0 || since > (kind == 36 ? a.listToken : presencePosition)) {
                Bundle e = Wire.put(Wire.message(27), 98, 70);
                Integer id = Wire.integer(m, 145);
                c.send(id != null ? Wire.put(e, 145, id.intValue()) : e);
            } else {
                c.send(kind == 36 ? contactList(a, since) : presence(a, since));
            }
        } else if (kind == 2) {
            a.status = Wire.integer(m, 10).intValue();
            presenceChanged(a);
            Bundle r = Wire.put(Wire.message(3), 10, a.status);
            Integer id = Wire.integer(m, 145);
            c.send(id != null ? Wire.put(r, 145, id.intValue()) : r);
        } else if (kind == 30) {
            c.send(profile(a));
        } else if (kind == 31 && Wire.get(m, 55) != null) {
            a.rating = Wire.integer(m, 55);
            a.ratingValue = Wire.integer(m, 56);
        } else if (kind == 31) {
            a.name = or(Wire.string(m, 9), a.name);
            a.mood = or(Wire.string(m, 46), a.mood);
            a.email = or(Wire.string(m, 40), a.email);
            a.phone = or(Wire.string(m, 41), a.phone);
            a.fax = or(Wire.string(m, 42), a.fax);
            Bundle p = profile(a);
            Integer id = Wire.integer(m, 145);
            c.send(id != null ? Wire.put(p, 145, id.intValue()) : p);
            for (Account b : accounts.values()) {
                Account.Contact row = b.find(a);
                if (row != null) {
                    int since = b.listToken;
                    b.changed(row);
                    if (b.link != null) {
                        b.link.send(contactList(b, since));
                    }
                }
            }
        } else if (kind == 45) {
            Account.Contact row = a.get(Wire.integer(m, 6).intValue());
            if (row == null) {
                log(c.who() + ": no contact " + Wire.integer(m, 6) + ", kind 45 ignored");
                return;
            }
            Account b = row.account;
            Bundle p = Wire.message(46);
            Wire.put(p, 8, b.handle);
            Wire.put(p, 9, b.name);
            Wire.put(p, 46, b.mood);
            Wire.put(p, 37, "");
            Wire.put(p, 34, 0);
            Wire.put(p, 49, 0);
            Wire.put(p, 40, b.email);
            Wire.put(p, 42, b.fax);
            Wire.put(p, 41, b.phone);
            c.send(p);
        }
    }

    private static String or(String value, String otherwise) {
        return value != null ? value : otherwise;
    }

    /** Kind 32: the account's own profile (55 once the client has set it). */
    private static Bundle profile(Account a) {
        Bundle m = Wire.message(32);
        Wire.put(m, 8, a.handle);
        Wire.put(m, 9, a.name);
        Wire.put(m, 46, a.mood);
        Wire.put(m, 40, a.email);
        Wire.put(m, 41, a.phone);
        Wire.put(m, 42, a.fax);
        if (a.rating != null) {
            Wire.put(m, 55, a.rating.intValue());
        }
        return m;
    }

    /**
     * Kind 37: the rows of the account's contact list changed since that token, every row at 0
     * (a user not yet authorizing is status 8).
     */
    private static Bundle contactList(Account a, int since) {
        Bundle rows = new Bundle();
        for (Account.Contact c : a.contacts) {
            if (since != 0 && c.changed <= since) {
                continue;
            }
            Bundle row = new Bundle();
            Wire.put(row, 6, c.id);
            Wire.put(row, 10, c.pending ? Account.PENDING : c.account.presence());
            Wire.put(row, 8, c.account.handle);
            Wire.put(row, 18, "");
            Wire.put(row, 9, c.account.name);
            Wire.put(row, 46, c.account.mood);
            Wire.put(row, 41, c.account.phone);
            Wire.put(row, 42, c.account.fax);
            Wire.put(rows, rows.entries.size(), row);
        }
        Bundle m = Wire.message(37);
        Wire.put(m, 13, 0);
        Wire.put(m, 11, a.listToken);
        Wire.put(m, 103, rows);
        return m;
    }

    /**
     * Kind 1: (contact id << 8) | status for each authorized contact of the account whose presence
     * changed since that position, each of them at 0.
     */
    private Bundle presence(Account a, int since) {
        int n = 0;
        for (Account.Contact c : a.contacts) {
            if (!c.pending && (since == 0 || c.account.presenceAt > since)) {
                n++;
            }
        }
        int[] states = new int[n];
        n = 0;
        for (Account.Contact c : a.contacts) {
            if (!c.pending && (since == 0 || c.account.presenceAt > since)) {
                states[n++] = c.id << 8 | (c.account.presence() & 0xFF);
            }
        }
        Bundle m = Wire.message(1);
        Wire.put(m, 11, presencePosition);
        Wire.put(m, 12, states);
        return m;
    }

    /** Pushes the account's presence to every signed-in user who lists it (authorized). */
    private void presenceChanged(Account who) {
        who.presenceAt = ++presencePosition;
        log(who.handle + " is " + (who.link != null ? "online, status " + who.status : "offline"));
        for (Account a : accounts.values()) {
            Account.Contact c = a.find(who);
            if (a.link != null && c != null && !c.pending) {
                Bundle m = Wire.message(1);
                Wire.put(m, 11, presencePosition);
                Wire.put(m, 12, new int[] {c.id << 8 | (who.presence() & 0xFF)});
                a.link.send(m);
            }
        }
    }
}
