/*
 * Unit checks built in memory, with no emulator or server. ElementNode acts both as a conversation
 * holding MessageRecord children and as a member table keyed by handle. ConversationSet orders
 * such nodes into the rows of its listener ChoiceList. The last test takes local midnight from the
 * default calendar, so its expected labels follow the machine's time zone.
 */
package unnamed;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;

/**
 * The rules the chats rest on: a conversation keeps its records in time order, the conversation
 * list keeps the latest activity first and counts unread lines, and the member table keeps the
 * members the server listed apart from those still to be added; a line's time label carries the
 * date when the line is from an earlier day.
 */
public class ChatRulesTest {

    private static MessageRecord record(int type, int time, String text) {
        MessageRecord r = new MessageRecord();
        r.type = (short) type;
        r.time = time;
        r.text = text;
        return r;
    }

    @Test
    public void recordsKeepTimeOrderAndEqualTimesTheirArrival() {
        ElementNode chat = new ElementNode();
        // Types 3 and 5 are kept and types 6 and 9 are not, so four of the six inserts remain. b1
        // and b2 share time 20, so they must come out in insertion order, between a at 10 and c at
        // 30.
        chat.insertChild(record(3, 30, "c"));
        chat.insertChild(record(3, 10, "a"));
        chat.insertChild(record(3, 20, "b1"));
        chat.insertChild(record(5, 20, "b2"));
        chat.insertChild(record(6, 40, "not shown"));
        chat.insertChild(record(9, 40, "not shown"));
        assertEquals(4, chat.childCount());
        String order = "";
        for (int i = 0; i < chat.childCount(); i++) {
            order += chat.getChild(i).text + " ";
        }
        assertEquals("a b1 b2 c ", order);
        // The id is 30, not 40: the dropped records at time 40 do not move the latest time.
        assertEquals("the latest time", 30, chat.getId());
        assertEquals("a topic line sets the topic", "b2", chat.getTitle());
    }

    @Test
    public void listKeepsLatestActivityFirstAndCountsUnread() {
        ConversationSet list = new ConversationSet();
        list.listener = new ChoiceList();
        ElementNode older = new ElementNode();
        older.setIndex(1);
        older.raiseLevel(10, false);
        ElementNode newer = new ElementNode();
        newer.setIndex(2);
        newer.raiseLevel(20, false);
        // Adding older a second time gives no new row, so three adds leave two rows. newer, at 20,
        // sits above older at 10.
        list.add(older);
        list.add(newer);
        list.add(older);
        assertEquals("no second row for the same id", 2, list.listener.size());
        assertSame(newer, list.listener.getItem(0));
        // A type 3 record at time 30 lifts older above newer without another add.
        older.insertChild(record(3, 30, "new line"));
        assertSame("a new line moves it to the top", older, list.listener.getItem(0));
        older.raiseLevel(5, false);
        assertEquals("activity never goes back", 30, older.getId());
        // Counts start at zero. One node with count 2 makes hasPositiveCount true, and resetCounts
        // returns it to false.
        assertFalse(list.hasPositiveCount());
        older.setCount(2);
        assertTrue(list.hasPositiveCount());
        list.resetCounts();
        assertFalse(list.hasPositiveCount());
    }

    @Test
    public void memberTableKeepsTaggedMembersOverAHeader() {
        ElementNode chat = new ElementNode();
        chat.putAttribute("alice", ElementNode.removedMarker);
        chat.putAttribute("bob", ElementNode.removedMarker);
        chat.putAttribute("carol", ElementNode.tagMarker);
        chat.putAttribute("dave", ElementNode.tagMarker);
        // The tagged handles are joined with a space in no fixed order, so both orders are
        // accepted. The removed-marked alice and bob are left out.
        assertTrue("carol dave".equals(chat.getTaggedKeys()) || "dave carol".equals(chat.getTaggedKeys()));
        // a header lists the members anew: those the server listed go, the tagged ones stay
        chat.purgeMarked();
        assertEquals(2, chat.attributeCount());
        chat.putAttribute("alice", ElementNode.removedMarker);
        chat.putAttribute("carol", ElementNode.removedMarker);
        assertEquals("dave", chat.getTaggedKeys());
        ElementNode same = new ElementNode();
        same.putAttribute("carol", ElementNode.hiddenMarker);
        same.putAttribute("dave", ElementNode.removedMarker);
        same.putAttribute("alice", ElementNode.removedMarker);
        // same holds the same three handles under other markers, and the tables still compare
        // equal. Removing dave breaks the match.
        assertTrue("members compare by handle only", chat.sameAttributes(same));
        same.removeAttribute("dave");
        assertFalse(chat.sameAttributes(same));
    }

    @Test
    public void timeLabelCarriesTheDateOfAnEarlierDay() {
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // Local midnight in whole seconds, the unit formatTimestamp takes. One minute before it
        // falls on the previous day, so that label carries the date.
        int today = (int) (midnight.getTime().getTime() / 1000);
        midnight.add(Calendar.DATE, -1);
        String yesterday = new SimpleDateFormat("dd/MM/yyyy").format(midnight.getTime());
        assertEquals("a line from late yesterday", yesterday + " 23:59", TextUtils.formatTimestamp(today - 60));
        assertEquals("a line from today: the time alone", "0:00", TextUtils.formatTimestamp(today));
    }
}
