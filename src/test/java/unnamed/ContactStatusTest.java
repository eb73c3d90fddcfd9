/*
 * Exercises ContactBook, Client.hasEntry and the request queue of ClientState on objects built in
 * memory. The shared book holds carol at status 1, dave at 8 and a phone-only contact with an
 * empty key and status 10. It is sorted once with order 0 before each test uses it.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The contact-status and request transitions the client keeps: a pending contact (8) accepted, a
 * removed row (99), the placeholder (-12) of a chat member who is not a contact, and a request
 * asked again.
 */
public class ContactStatusTest {

    private static ContactBook book() {
        ContactBook book = new ContactBook();
        book.addOrUpdate("carol", "Carol Cole", "", 1, 1, "", "", "", "", null);
        book.addOrUpdate("dave", "Dave Dunn", "", 2, 8, "", "", "", "", null);
        book.addOrUpdate("", "Pat Plumber", "+441632960777", 3, 10, "", "", "", "", null);
        book.update((byte) 0, (byte) 0, "");
        return book;
    }

    @Test
    public void pendingContactAcceptedMovesAmongTheOnline() {
        ContactBook book = book();
        ServerEntry dave = book.findByKey("dave");
        // With order 0 the phone contact comes first and carol and dave follow by name, putting
        // dave at index 2.
        assertEquals("pending sorts with the offline", dave, book.getItemOrNull(2));
        // Re-adding dave's key with status 2 updates the existing entry. The count stays 3 and
        // findById returns the same object.
        book.addOrUpdate("dave", "Dave Dunn", "", 2, 2, "", "", "", "", null);
        book.update((byte) 0, (byte) 0, "");
        assertSame("the same entry", dave, book.findById(2));
        assertEquals(2, dave.status);
        assertEquals(3, book.count());
        assertEquals("online first", dave, book.getItemOrNull(0));
    }

    @Test
    public void removedRowTakesOutThatEntryOnly() {
        ContactBook book = book();
        book.removeContact("dave", "");
        // The phone contact has an empty key, so it is taken out by its number.
        book.removeContact("", "+441632960777");
        book.update((byte) 0, (byte) 0, "");
        assertNull(book.findByKey("dave"));
        assertNull("a phone contact goes by its number", book.findById(3));
        assertEquals(1, book.size());
        assertEquals("carol", ((ServerEntry) book.getItemOrNull(0)).label);
    }

    @Test
    public void placeholderMemberIsNoContact() {
        ServerEntry member = new ServerEntry(-1, -12, "zed", null);
        assertEquals(-12, member.status);
        Client client = new Client(null);
        client.state = new ClientState();
        client.state.contacts.items.addElement(member);
        // The placeholder sits in the list, yet hasEntry rejects it. Only after a real contact zed
        // is added does the handle match, even in upper case.
        assertFalse("a placeholder is not a contact", client.hasEntry("zed", 0));
        client.state.contacts.addOrUpdate("zed", "Zed", "", 9, 2, "", "", "", "", null);
        assertTrue("a contact matches without regard to case", client.hasEntry("ZED", 0));
        client.state.contacts.addOrUpdate("", "", "+441632960777", 10, 10, "", "", "", "", null);
        // With 1 the number is compared in full: dropping its last digit gives no match.
        assertTrue(client.hasEntry("+441632960777", 1));
        assertFalse(client.hasEntry("+44163296077", 1));
    }

    @Test
    public void requestAskedAgainReplacesTheEarlierOne() {
        ClientState state = new ClientState();
        ConversationList requests = state.queue;
        requests.add(request("dave", "Hi"));
        requests.add(request("erin", "Hello"));
        ContactEntry again = request("dave", "Hi again");
        // A second request from dave replaces his first and goes to the top, so two remain. The
        // conversations listener follows both the add and the remove.
        requests.add(again);
        assertEquals(2, requests.size());
        assertSame("the newest first", again, requests.getItem(0));
        assertEquals("the requests page shows the same", 2, state.conversations.listener.size());
        requests.remove(again);
        assertEquals(1, state.conversations.listener.size());
    }

    private static ContactEntry request(String handle, String text) {
        ContactEntry e = new ContactEntry();
        e.nickname = handle;
        e.message = text;
        return e;
    }
}
