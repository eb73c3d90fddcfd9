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
 * 73 {61 session key, 133 web address without "http://"}, then the pushes 80 timer periods,
 * 24 call settings, 32 own profile, 37 contact list, 1 presence, 55 conversations, 41 per
 * authorization request not yet delivered (each is delivered once); or with 74 {124 reason}:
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
 * contact's profile.
 *
 * Calls: 24 gives the access number ACCESS (93, with '+') and LINES numbers after it (94), an
 * alternate number without '+' (95, 96), 126 = {0} (echoed in 12) and 136 = 0; an account with a
 * phone number (bob) gets 126 = {1}, which turns the app's calls on (it says so once a run), and
 * the gateway contact (134 name, 135 the access number), which the app keeps in the phone book (a
 * 24 without them, as the others get, has it removed). 12 {92, 18} is answered with 75 {18 as
 * received}: for a user's handle with 114 = the access number plus the next line (1..LINES in
 * turn), for a number (digits after an optional '+') without 114 (the app dials the access
 * number); anything else (e.g. *100#) gets no answer, so the app's lookup times out.
 *
 * Contacts: a changed row goes to its owner as 1 (its status) and then 37. 39 {8 handle, 30 text}
 * lists the user as pending (8) and asks it: 41 {8, 9, 30, 46} now or at its next sign-in; 39
 * without 8 lists a phone number {18, 9 name} (status 0). 40 {8, 30} asks again for a pending row.
 * 42 {6} removes the row (status 99; a removed row is left out of later full lists). 43 {8, 31}:
 * 0 grants the request of that user (both become authorized contacts of each other), 2 blocks the
 * user (status 9, or 11 for a row made only for the block), 1 unblocks (an 11 row goes). Requests
 * and chat lines of a blocked user do not reach the blocker; removing a row lifts its block.
 * Search: 49 {70} finds users whose handle or name holds the text (not the searcher) and answers
 * 50 {71 search id, 106=2} then the first page of PAGE rows {8, 9, 37 mood}, 106=3 while more are
 * left (52 {71} gets the next page) and 4 with the last one (empty when nobody matched); 53 {71}
 * drops the search.
 *
 * Chats: 67 {8, 29} makes a conversation of the two users and answers 68 {29, 108 {19, 20, 21}};
 * the starter counts as watching. 63 {19, 11, 115=1} watches (unread back to 0) and gets 64 with
 * the events after that position; 115=0 stops watching. 66 {19, 27, 145} adds a line (an empty
 * one is dropped): 64 to the members watching, the sender's own row with its 145, and for the
 * others one more unread line and 59. 69 {19, 25} adds members (a type-1 event, then 62 to all),
 * 71 {19, 26} sets the topic (when it changed a type-5 event and the changed header 62 to the
 * other members; then 62 with 26 to that session only), 70 {19} leaves (a type-4 event, to the
 * leaver too, then 62 to the others). 61 {19} gets 62 only when the header differs from the last
 * one the session got (27 {98=6} for a non-member).
 * 83 {151 ids} clears the unread counts. Other kinds are logged and ignored. One log line per
 * message kind received (->) and sent (<-) on stdout.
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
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

    /** Kind 24: the access number (digits after the '+') and the count of numbers after it. */
    private static final long ACCESS = 441632960000L;
    private static final int LINES = 9;

    /** Rows of a user-search page (kind 50). */
    static final int PAGE = 2;

    final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts;
    private final ServerSocket listener;
    private final ServerSocket portal;
    private final Thread acceptThread;
    private final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());
    private final List<Connection> connections = new ArrayList<Connection>();
    private int connectionCount;
    private int presencePosition = 1;
    private final Map<Integer, Conversation> conversations = new LinkedHashMap<Integer, Conversation>();
    private int conversationCount;
    private int searchCount;
    private int line;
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
        // the operator's console: "notice HANDLE TEXT" sends that user a notice (kind 5)
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; ) {
            String[] words = line.trim().split(" ", 3);
            if (words.length == 3 && words[0].equals("notice")) {
                server.notice(words[1], words[2]);
            }
        }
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
            } else if (c.account != null && (kind == 0 || kind == 2 || kind == 12 || kind == 30 || kind == 31
                    || kind == 36 || kind == 45)) {
                log(c.who() + " -> " + kind);
                signedIn(c, c.account, kind, m);
            } else if (c.account != null && (kind == 39 || kind == 40 || kind == 42 || kind == 43 || kind == 49
                    || kind == 52 || kind == 53)) {
                log(c.who() + " -> " + kind);
                contacts(c, c.account, kind, m);
            } else if (c.account != null && (kind == 61 || kind == 63 || kind == 66 || kind == 67 || kind == 69
                    || kind == 70 || kind == 71 || kind == 83)) {
                log(c.who() + " -> " + kind);
                chat(c, c.account, kind, m);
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
        a.watching.clear();
        a.headers.clear();
        a.search = 0;
        log(a.handle + (resumes ? ": session resumed" : ": signed in with a new session key"));

        Bundle ok = Wire.message(73);
        Wire.put(ok, 61, a.key);
        // without the scheme, which the app adds
        Wire.put(ok, 133, "127.0.0.1:" + portalPort() + "/account");
        c.send(ok);

        Bundle periods = Wire.message(80);
        Wire.put(periods, 140, SYNC_PERIOD);
        Wire.put(periods, 141, RECONNECT_DELAY);
        c.send(periods);
        Bundle calls = Wire.message(24);
        Wire.put(calls, 93, "+" + ACCESS);
        Wire.put(calls, 94, LINES);
        Wire.put(calls, 95, "01632960500");
        Wire.put(calls, 96, LINES);
        Wire.put(calls, 126, new int[] {a.phone.length() > 0 ? 1 : 0});
        Wire.put(calls, 136, 0);
        if (a.phone.length() > 0) {
            Wire.put(calls, 134, "Chat calls");
            Wire.put(calls, 135, "+" + ACCESS);
        }
        c.send(calls);
        c.send(profile(a));
        c.send(contactList(a, 0));
        c.send(presence(a, 0));
        c.send(list(55, a, null));
        for (Account.Request r : a.requests) {
            c.send(request(r.from, r.text));
        }
        a.requests.clear();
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

    /** The requests of a signed-in user: 0, 2, 12, 30, 31, 36, 45. */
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
        } else if (kind == 12) {
            String number = Wire.string(m, 18);
            Bundle r = Wire.put(Wire.message(75), 18, number);
            if (number != null && accounts.containsKey(Account.key(number))) {
                line = line % LINES + 1;
                Wire.put(r, 114, "+" + (ACCESS + line));
            } else if (number == null || !number.matches("\\+?[0-9]+")) {
                log(c.who() + ": " + number + " is neither a handle nor a number, kind 12 not answered");
                return;
            }
            c.send(r);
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
                if (row != null && !row.removed) {
                    int since = b.listToken;
                    b.changed(row);
                    if (b.link != null) {
                        b.link.send(contactList(b, since));
                    }
                }
            }
        } else if (kind == 45) {
            Account.Contact row = a.get(Wire.integer(m, 6).intValue());
            if (row == null || row.account == null || row.removed) {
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
     * but the removed ones (a user not yet authorizing is status 8; Account.Contact.status).
     */
    private static Bundle contactList(Account a, int since) {
        Bundle rows = new Bundle();
        for (Account.Contact c : a.contacts) {
            if (since == 0 ? c.removed : c.changed <= since) {
                continue;
            }
            Bundle row = new Bundle();
            Wire.put(row, 6, c.id);
            Wire.put(row, 10, c.status());
            if (c.account == null) {
                Wire.put(row, 8, "");
                Wire.put(row, 18, c.number);
                Wire.put(row, 9, c.name);
                Wire.put(rows, rows.entries.size(), row);
                continue;
            }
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
     * Kind 1: (contact id << 8) | status for each authorized or blocked contact of the account whose
     * presence or row status changed since that position, each of them at 0.
     */
    private Bundle presence(Account a, int since) {
        int n = 0;
        for (Account.Contact c : a.contacts) {
            if (c.inPresence() && (since == 0 || Math.max(c.account.presenceAt, c.presenceAt) > since)) {
                n++;
            }
        }
        int[] states = new int[n];
        n = 0;
        for (Account.Contact c : a.contacts) {
            if (c.inPresence() && (since == 0 || Math.max(c.account.presenceAt, c.presenceAt) > since)) {
                states[n++] = c.id << 8 | (c.status() & 0xFF);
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
            if (a.link != null && c != null && c.inPresence() && !c.blocked) {
                Bundle m = Wire.message(1);
                Wire.put(m, 11, presencePosition);
                Wire.put(m, 12, new int[] {c.id << 8 | (who.presence() & 0xFF)});
                a.link.send(m);
            }
        }
    }

    // ---- contacts and search

    /** Contact management and user search of a signed-in user: 39, 40, 42, 43, 49, 52, 53. */
    private void contacts(Connection c, Account a, int kind, Bundle m) {
        if (kind == 39 && Wire.get(m, 8) == null) {
            Account.Contact row = a.addNumber(Wire.string(m, 18));
            row.name = or(Wire.string(m, 9), row.name);
            row.removed = false;
            rowUpdated(a, row);
        } else if (kind == 39 || kind == 40) {
            Account b = named(Wire.string(m, 8));
            Account.Contact row = b != null && b != a ? a.find(b) : null;
            if (kind == 39 && b != null && b != a && (row == null || row.removed || row.blockOnly)) {
                row = a.add(b, true);
                row.pending = true;
                row.removed = false;
                row.blocked = false;
                row.blockOnly = false;
                rowUpdated(a, row);
            }
            if (row == null || row.removed || !row.pending) {
                log(c.who() + ": " + Wire.string(m, 8) + " is no contact waiting for authorization, kind " + kind
                        + " ignored");
                return;
            }
            ask(a, b, or(Wire.string(m, 30), ""));
        } else if (kind == 42) {
            Account.Contact row = a.get(Wire.integer(m, 6).intValue());
            if (row == null || row.removed) {
                log(c.who() + ": no contact " + Wire.integer(m, 6) + ", kind 42 ignored");
                return;
            }
            row.removed = true;
            row.blocked = false;
            row.blockOnly = false;
            if (row.account != null) {
                drop(row.account.requests, a);
            }
            rowUpdated(a, row);
        } else if (kind == 43) {
            Account b = named(Wire.string(m, 8));
            int action = Wire.integer(m, 31).intValue();
            Account.Contact row = b != null && b != a ? a.find(b) : null;
            Account.Contact theirs = b != null && b != a ? b.find(a) : null;
            if (action == 0 && theirs != null && !theirs.removed && theirs.pending) {
                if (row == null || row.removed || row.blockOnly) {
                    row = a.add(b, false);
                    row.removed = false;
                    row.blocked = false;
                    row.blockOnly = false;
                }
                row.pending = false;
                theirs.pending = false;
                drop(a.requests, b);
                drop(b.requests, a);
                log(a.handle + " and " + b.handle + " are contacts now");
                rowUpdated(b, theirs);
                rowUpdated(a, row);
            } else if (action == 2 && b != null && b != a) {
                if (row == null || row.removed) {
                    row = a.add(b, false);
                    row.removed = false;
                    row.pending = false;
                    row.blockOnly = true;
                }
                row.blocked = true;
                drop(a.requests, b);
                rowUpdated(a, row);
            } else if (action == 1 && row != null && !row.removed && row.blocked) {
                row.blocked = false;
                row.removed = row.blockOnly;
                row.blockOnly = false;
                rowUpdated(a, row);
            } else {
                log(c.who() + ": nothing to do for kind 43 {8=" + Wire.string(m, 8) + ", 31=" + action + "}");
            }
        } else if (kind == 49) {
            String text = or(Wire.string(m, 70), "").trim().toLowerCase(Locale.ROOT);
            a.search = ++searchCount;
            a.found.clear();
            a.shown = 0;
            for (Account b : accounts.values()) {
                if (b != a && text.length() > 0 && (Account.key(b.handle).contains(text)
                        || b.name.toLowerCase(Locale.ROOT).contains(text))) {
                    a.found.add(b);
                }
            }
            log(c.who() + ": search " + a.search + " for \"" + text + "\" found " + a.found.size());
            Bundle first = Wire.message(50);
            Wire.put(first, 71, a.search);
            Wire.put(first, 13, 0);
            Wire.put(first, 106, 2);
            Wire.put(first, 105, new Bundle());
            c.send(first);
            c.send(page(a));
        } else if (a.search != 0 && Wire.integer(m, 71).intValue() == a.search) {
            if (kind == 52) {
                c.send(page(a));
            } else {
                a.search = 0;
            }
        } else {
            log(c.who() + ": no search " + Wire.integer(m, 71) + ", kind " + kind + " ignored");
        }
    }

    private Account named(String handle) {
        return handle != null ? accounts.get(Account.key(handle)) : null;
    }

    /** Kind 41 to the user now, or at its next sign-in; nothing when it blocked the asker. */
    private void ask(Account from, Account to, String text) {
        if (to.blocks(from)) {
            log(to.handle + " blocked " + from.handle + ": the request is not delivered");
            return;
        }
        drop(to.requests, from);
        if (to.link != null) {
            to.link.send(request(from, text));
        } else {
            to.requests.add(new Account.Request(from, text));
        }
    }

    private static Bundle request(Account from, String text) {
        Bundle q = Wire.message(41);
        Wire.put(q, 8, from.handle);
        Wire.put(q, 9, from.name);
        Wire.put(q, 30, text);
        Wire.put(q, 46, from.mood);
        return q;
    }

    /** Drops the undelivered requests of that user. */
    private static void drop(List<Account.Request> requests, Account from) {
        for (Iterator<Account.Request> i = requests.iterator(); i.hasNext();) {
            if (i.next().from == from) {
                i.remove();
            }
        }
    }

    /**
     * Pushes a changed row to its owner: first kind 1 with the row's status (the client tells of a
     * change to or from 9/11 only there), then kind 37 with the row.
     */
    private void rowUpdated(Account owner, Account.Contact row) {
        row.presenceAt = ++presencePosition;
        int since = owner.listToken;
        owner.changed(row);
        if (owner.link != null) {
            if (row.account != null && !row.removed) {
                Bundle p = Wire.message(1);
                Wire.put(p, 11, presencePosition);
                Wire.put(p, 12, new int[] {row.id << 8 | (row.status() & 0xFF)});
                owner.link.send(p);
            }
            owner.link.send(contactList(owner, since));
        }
    }

    /** The next kind 50 page of the account's search; 106 = 4 on the last one, which ends the search. */
    private static Bundle page(Account a) {
        Bundle rows = new Bundle();
        for (int n = 0; n < PAGE && a.shown < a.found.size(); n++) {
            Account b = a.found.get(a.shown++);
            Bundle row = new Bundle();
            Wire.put(row, 8, b.handle);
            Wire.put(row, 9, b.name);
            Wire.put(row, 37, b.mood);
            Wire.put(rows, rows.entries.size(), row);
        }
        Bundle m = Wire.message(50);
        Wire.put(m, 71, a.search);
        Wire.put(m, 13, 0);
        Wire.put(m, 106, a.shown < a.found.size() ? 3 : 4);
        Wire.put(m, 105, rows);
        if (a.shown >= a.found.size()) {
            a.search = 0;
        }
        return m;
    }

    // ---- chats

    /** Chats of a signed-in user: 61, 63, 66, 67, 69, 70, 71, 83. */
    private void chat(Connection c, Account a, int kind, Bundle m) {
        int now = (int) (System.currentTimeMillis() / 1000L);
        if (kind == 67) {
            Account b = named(Wire.string(m, 8));
            if (b == null) {
                log(c.who() + ": no user " + Wire.string(m, 8) + ", kind 67 ignored");
                return;
            }
            Conversation v = new Conversation(++conversationCount, now);
            conversations.put(v.id, v);
            v.members.add(a);
            if (b != a) {
                v.members.add(b);
            }
            a.watching.add(v);
            Bundle record = new Bundle();
            Wire.put(record, 19, v.id);
            Wire.put(record, 20, v.title(a));
            Wire.put(record, 21, 0);
            Bundle r = Wire.message(68);
            Wire.put(r, 29, Wire.integer(m, 29).intValue());
            Wire.put(r, 108, record);
            c.send(r);
            return;
        }
        if (kind == 83) {
            for (int id : (int[]) Wire.get(m, 151)) {
                Conversation v = conversations.get(id);
                if (v != null && v.members.contains(a)) {
                    v.setUnread(a, 0);
                }
            }
            return;
        }
        Conversation v = conversations.get(Wire.integer(m, 19));
        if (v == null || !v.members.contains(a)) {
            log(c.who() + ": not in conversation " + Wire.integer(m, 19) + ", kind " + kind + " ignored");
            if (kind == 61) {
                Bundle e = Wire.put(Wire.message(27), 98, 6);
                Integer slot = Wire.integer(m, 145);
                c.send(slot != null ? Wire.put(e, 145, slot.intValue()) : e);
            }
            return;
        }
        if (kind == 61) {
            header(a, v, null);
        } else if (kind == 63 && Wire.integer(m, 115).intValue() == 1) {
            a.watching.add(v);
            v.setUnread(a, 0);
            int since = Wire.integer(m, 11).intValue();
            List<Conversation.Event> rows = new ArrayList<Conversation.Event>();
            for (int i = Math.max(since, 0); i < v.events.size(); i++) {
                if (!v.events.get(i).hidden.contains(a)) {
                    rows.add(v.events.get(i));
                }
            }
            c.send(events(v, rows, null));
        } else if (kind == 63) {
            a.watching.remove(v);
            a.headers.remove(v);
        } else if (kind == 66) {
            String text = Wire.string(m, 27);
            if (text == null || text.length() == 0) {
                log(c.who() + ": empty line, not relayed");
                return;
            }
            Conversation.Event e = new Conversation.Event(a, Conversation.LINE, text, now);
            for (Account b : v.members) {
                if (b.blocks(a)) {
                    e.hidden.add(b);
                }
            }
            post(v, e, Wire.integer(m, 145));
        } else if (kind == 69) {
            StringBuffer added = new StringBuffer();
            for (String handle : or(Wire.string(m, 25), "").split(" ")) {
                Account b = named(handle);
                if (b != null && !v.members.contains(b)) {
                    v.members.add(b);
                    added.append(added.length() > 0 ? " " : "").append(b.handle);
                }
            }
            if (added.length() == 0) {
                log(c.who() + ": no one to add to conversation " + v.id);
                return;
            }
            v.group = true;
            post(v, new Conversation.Event(a, Conversation.ADDED, added.toString(), now), null);
            headers(v, null);
        } else if (kind == 70) {
            v.members.remove(a);
            Conversation.Event e = new Conversation.Event(a, Conversation.LEFT, null, now);
            post(v, e, null);
            a.watching.remove(v);
            a.headers.remove(v);
            c.send(events(v, Collections.singletonList(e), null));
            headers(v, null);
        } else if (kind == 71) {
            String topic = or(Wire.string(m, 26), "");
            if (!topic.equals(v.topic)) {
                v.topic = topic;
                post(v, new Conversation.Event(a, Conversation.TOPIC, topic, now), null);
                headers(v, a);
            }
            header(a, v, topic);
        }
    }

    /**
     * Adds the event and hands it out: kind 64 to the members watching (and the author's own line,
     * with the 145 of its 66, to the author in any case); every other member but the author gets
     * one more unread line and, when online, kind 59. Members the line is hidden from get nothing.
     */
    private void post(Conversation v, Conversation.Event e, Integer echo) {
        v.events.add(e);
        v.active = e.time;
        for (Account b : v.members) {
            boolean own = b == e.author;
            if (e.hidden.contains(b)) {
                continue;
            } else if (b.link != null && (b.watching.contains(v) || own && echo != null)) {
                b.link.send(events(v, Collections.singletonList(e), own ? echo : null));
            } else if (!own) {
                v.setUnread(b, v.unread(b) + 1);
                if (b.link != null) {
                    // the client may have dropped the conversation: its 61 after this 59 gets a 62
                    b.headers.remove(v);
                    b.link.send(list(59, b, v));
                }
            }
        }
    }

    /** Kind 64: the events, the conversation's position; 145 on each row when given. */
    private static Bundle events(Conversation v, List<Conversation.Event> list, Integer echo) {
        Bundle rows = new Bundle();
        for (Conversation.Event e : list) {
            Bundle row = new Bundle();
            Wire.put(row, 8, e.author.handle);
            Wire.put(row, 9, e.author.name);
            Wire.put(row, 111, e.type);
            if (e.type == Conversation.ADDED) {
                Wire.put(row, 25, e.text);
            } else if (e.text != null) {
                Wire.put(row, 27, e.text);
            }
            Wire.put(row, 7, e.time);
            Wire.put(row, 112, 0);
            if (echo != null) {
                Wire.put(row, 145, echo.intValue());
            }
            Wire.put(rows, rows.entries.size(), row);
        }
        Bundle m = Wire.message(64);
        Wire.put(m, 13, 0);
        Wire.put(m, 19, v.id);
        Wire.put(m, 11, v.position());
        Wire.put(m, 109, rows);
        return m;
    }

    /** The header 62 (as header gives it) to every member but one (null: to all). */
    private void headers(Conversation v, Account except) {
        for (Account b : v.members) {
            if (b != except) {
                header(b, v, null);
            }
        }
    }

    /**
     * Kind 62 to the member's session: with field 26 (the topic) when it answers the session's own
     * 71, otherwise only when the header differs from the last one that session got. While the
     * client's timer 10 runs it re-joins (61) on every 62 without a matching 26, so a re-join of an
     * unchanged conversation must stay unanswered (protocol.md §6 rule 1).
     */
    private void header(Account a, Conversation v, String topic) {
        String title = v.title(a);
        int flags = v.group ? 2 : 0;
        String seen = title + "\n" + flags + "\n" + v.handles();
        if (a.link == null || topic == null && seen.equals(a.headers.get(v))) {
            return;
        }
        a.headers.put(v, seen);
        Bundle h = Wire.message(62);
        Wire.put(h, 19, v.id);
        Wire.put(h, 11, v.position());
        Wire.put(h, 20, title);
        Wire.put(h, 7, v.created);
        Wire.put(h, 23, v.active);
        Wire.put(h, 24, flags);
        Wire.put(h, 116, v.unread(a));
        Wire.put(h, 25, v.handles());
        if (topic != null) {
            Wire.put(h, 26, topic);
        }
        a.link.send(h);
    }

    /** Kind 55 (all the user's conversations) or 59 (that one): id, title, last activity, unread lines. */
    private Bundle list(int kind, Account a, Conversation only) {
        Bundle rows = new Bundle();
        for (Conversation v : conversations.values()) {
            if (only == null ? v.members.contains(a) : v == only) {
                Bundle row = new Bundle();
                Wire.put(row, 19, v.id);
                Wire.put(row, 20, v.title(a));
                Wire.put(row, 23, v.active);
                Wire.put(row, 21, v.unread(a));
                Wire.put(rows, rows.entries.size(), row);
            }
        }
        Bundle m = Wire.message(kind);
        Wire.put(m, 13, 0);
        Wire.put(m, 107, rows);
        return m;
    }
}
