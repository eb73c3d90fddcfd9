/*
 * One account of the stand-in server: what the data file gives (handle, password, profile,
 * contact list, pending authorization requests to it) and what lives only while the server runs
 * (its session key, its connection, its presence, what its session watches and searches). The
 * data file's format is in accounts.txt.
 */
package standin;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Account {

    /** Presence values of kind 1 / kind 37 field 10 (the client's texts: 1 Offline, 2 Online). */
    static final int OFFLINE = 1;
    static final int ONLINE = 2;
    /** A listed user who has not yet granted the authorization request. */
    static final int PENDING = 8;
    /** A phone-number row (no handle); the client keeps it as 10. */
    static final int NUMBER = 0;
    /** A listed user this account blocked; 11 when the row is there only for the block. */
    static final int BLOCKED = 9;
    static final int BLOCKED_ONLY = 11;
    /** A removed row (sent once, in the list deltas). */
    static final int REMOVED = 99;

    /** One row of this account's contact list; id is its contact id in this list (1..65535). */
    static final class Contact {
        final int id;
        /** The listed user, or null for a phone-number row. */
        final Account account;
        /** Phone-number rows: field 18 and the name given (field 9). */
        String number = "";
        String name = "";
        boolean pending;
        boolean blocked;
        /** Made by blocking a user who was not listed (status 11); unblocking drops it. */
        boolean blockOnly;
        boolean removed;
        /** The list token (listToken) at the row's last change; 0 for rows from the data file. */
        int changed;
        /** The server's presence position at the row's last status change of its own. */
        int presenceAt;

        Contact(int id, Account account, boolean pending) {
            this.id = id;
            this.account = account;
            this.pending = pending;
        }

        /** Field 10 of the row, as the list's owner sees it. */
        int status() {
            if (removed) {
                return REMOVED;
            } else if (blocked) {
                return blockOnly ? BLOCKED_ONLY : BLOCKED;
            } else if (account == null) {
                return NUMBER;
            }
            return pending ? PENDING : account.presence();
        }

        /** The row's status is in kind 1: an authorized or blocked user, not removed. */
        boolean inPresence() {
            return account != null && !removed && (!pending || blocked);
        }
    }

    /** An authorization request to this account, not yet delivered (kind 41). */
    static final class Request {
        final Account from;
        final String text;

        Request(Account from, String text) {
            this.from = from;
            this.text = text;
        }
    }

    final String handle;
    String password;
    String name;
    String mood = "";
    String email = "";
    String phone = "";
    /** Kind 31/32 field 42, the third contact string (the client's Profile.fax). */
    String fax = "";
    /** Kind 31 fields 55 and 56 (the client's setting; 55 is its Profile.rating); null until sent. */
    Integer rating;
    Integer ratingValue;
    final List<Contact> contacts = new ArrayList<Contact>();
    final List<Request> requests = new ArrayList<Request>();
    private int nextId = 1;
    /** Token of the contact list (kind 37 field 11). */
    int listToken = 1;

    /** The live session key (kind 73 field 61); null after sign-out. */
    byte[] key;
    /** The signed-in connection; null while offline. */
    Connection link;
    /** Own presence while online. */
    int status = ONLINE;
    /** The server's presence position (kind 1 field 11) at this account's last presence change. */
    int presenceAt;

    /** The session's conversations open on screen (kind 63 with 115=1, or started with 67). */
    final Set<Conversation> watching = new HashSet<Conversation>();
    /** Per conversation, the header (kind 62) last sent to the session, as Server.header compares it. */
    final Map<Conversation, String> headers = new HashMap<Conversation, String>();
    /** The session's user search (kind 50 field 71; 0 = none): the users found, how many sent. */
    int search;
    final List<Account> found = new ArrayList<Account>();
    int shown;

    Account(String handle, String password, String name) {
        this.handle = handle;
        this.password = password;
        this.name = name;
    }

    /** Presence as the account's contacts see it. */
    int presence() {
        return link != null ? status : OFFLINE;
    }

    Contact find(Account other) {
        for (Contact c : contacts) {
            if (c.account == other) {
                return c;
            }
        }
        return null;
    }

    /** This account lists that user as blocked. */
    boolean blocks(Account other) {
        Contact c = find(other);
        return c != null && c.blocked && !c.removed;
    }

    /** The row with that contact id, or null. */
    Contact get(int id) {
        for (Contact c : contacts) {
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }

    /** Marks the row changed: the list gets a new token, and the row is in every delta since an older one. */
    void changed(Contact c) {
        c.changed = ++listToken;
    }

    Contact add(Account other, boolean pending) {
        Contact c = find(other);
        if (c == null) {
            c = new Contact(nextId++, other, pending);
            contacts.add(c);
        }
        return c;
    }

    /** The phone-number row with that number (a removed one comes back), or a new one. */
    Contact addNumber(String number) {
        for (Contact c : contacts) {
            if (c.account == null && c.number.equals(number)) {
                return c;
            }
        }
        Contact c = new Contact(nextId++, null, false);
        c.number = number;
        contacts.add(c);
        return c;
    }

    static String key(String handle) {
        return handle.toLowerCase(Locale.ROOT);
    }

    /**
     * Reads the data file: "account" lines first make the accounts, then the contact lists and
     * "request" lines join them. Handles are matched without regard to case.
     */
    static Map<String, Account> load(String file) throws IOException {
        List<String[]> lines = new ArrayList<String[]>();
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            String line;
            int number = 0;
            while ((line = in.readLine()) != null) {
                number++;
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                int space = line.indexOf(' ');
                String word = space < 0 ? line : line.substring(0, space);
                if (!word.equals("account") && !word.equals("request")) {
                    throw new IOException(file + ":" + number + ": a line starts with account or request");
                }
                String[] fields = line.substring(word.length()).split("\\|", -1);
                String[] row = new String[fields.length + 2];
                row[0] = word;
                row[1] = file + ":" + number;
                for (int i = 0; i < fields.length; i++) {
                    row[i + 2] = fields[i].trim();
                }
                lines.add(row);
            }
        } finally {
            in.close();
        }

        Map<String, Account> accounts = new LinkedHashMap<String, Account>();
        for (String[] row : lines) {
            if (row[0].equals("account")) {
                if (row.length != 9 || row[2].length() == 0 || row[2].indexOf(' ') >= 0) {
                    throw new IOException(row[1] + ": account HANDLE | PASSWORD | NAME | MOOD | E-MAIL | PHONE | CONTACTS");
                }
                Account a = new Account(row[2], row[3], row[4].length() > 0 ? row[4] : row[2]);
                a.mood = row[5];
                a.email = row[6];
                a.phone = row[7];
                accounts.put(key(a.handle), a);
            }
        }
        for (String[] row : lines) {
            if (row[0].equals("account")) {
                Account a = accounts.get(key(row[2]));
                for (String handle : row[8].split("\\s+")) {
                    if (handle.length() > 0) {
                        a.add(named(accounts, handle, row[1]), false);
                    }
                }
            } else {
                String[] pair = row[2].split("\\s+");
                if (row.length != 4 || pair.length != 2) {
                    throw new IOException(row[1] + ": request FROM TO | TEXT");
                }
                Account from = named(accounts, pair[0], row[1]);
                Account to = named(accounts, pair[1], row[1]);
                to.requests.add(new Request(from, row[3]));
                from.add(to, true);
            }
        }
        return accounts;
    }

    private static Account named(Map<String, Account> accounts, String handle, String where) throws IOException {
        Account a = accounts.get(key(handle));
        if (a == null) {
            throw new IOException(where + ": no account " + handle);
        }
        return a;
    }
}
