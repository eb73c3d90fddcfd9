/*
 * One conversation of the stand-in server (kind 19 id): its members, topic and event log, and how
 * many lines each member has not read. Lives in memory only, while the server runs.
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Conversation {

    /** Event types (kind 64 row field 111). */
    static final int ADDED = 1;
    static final int LINE = 3;
    static final int LEFT = 4;
    static final int TOPIC = 5;

    /** One event of the log; its position (kind 64 field 11) is its index + 1. */
    static final class Event {
        final Account author;
        final int type;
        /** The line or topic (27), or the added handles (25); null for none. */
        final String text;
        final int time;
        /** Members who had blocked the author of this line when it was written: they never get it. */
        final List<Account> hidden = new ArrayList<Account>();

        Event(Account author, int type, String text, int time) {
            this.author = author;
            this.type = type;
            this.text = text;
            this.time = time;
        }
    }

    final int id;
    /** Creation and last activity, server seconds (62 fields 7 and 23). */
    final int created;
    int active;
    /** The topic set with 71; "" while none. */
    String topic = "";
    /** Members were added with 69 (62 field 24 = 2, multi-party); it stays so. */
    boolean group;
    final List<Account> members = new ArrayList<Account>();
    final List<Event> events = new ArrayList<Event>();
    private final Map<Account, Integer> unread = new HashMap<Account, Integer>();

    Conversation(int id, int now) {
        this.id = id;
        this.created = now;
        this.active = now;
    }

    int position() {
        return events.size();
    }

    int unread(Account a) {
        Integer n = unread.get(a);
        return n != null ? n.intValue() : 0;
    }

    void setUnread(Account a, int n) {
        unread.put(a, n);
    }

    /** Space-separated handles of all members (62 field 25). */
    String handles() {
        StringBuffer s = new StringBuffer();
        for (Account m : members) {
            s.append(s.length() > 0 ? " " : "").append(m.handle);
        }
        return s.toString();
    }

    /** The title a member sees (fields 20): the topic, else the other members' names. */
    String title(Account viewer) {
        if (topic.length() > 0) {
            return topic;
        }
        StringBuffer s = new StringBuffer();
        for (Account m : members) {
            if (m != viewer) {
                s.append(s.length() > 0 ? ", " : "").append(m.name);
            }
        }
        return s.length() > 0 ? s.toString() : viewer.name;
    }
}
