/*
 * Drives ContactBook directly. Entries go in through addOrUpdate, and update(order, filter, text)
 * re-sorts and re-filters the visible rows. size and getItemOrNull read only the visible rows,
 * while count covers every entry. A setStatus change shows only after the next update.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The contact list's order and filters (ContactBook with TypeOrdering, NameComparator, ChainedComparator, IntFieldMatcher). */
public class ContactOrderTest {

    private static ContactBook book() {
        ContactBook book = new ContactBook();
        String[] names = {"Zoe", "Amy", "Bobby", "Bob", "Cat", "bob", "Xi"};
        int[] statuses = {2, 1, 3, 2, 10, 2, -12};
        for (int i = 0; i < names.length; i++) {
            // Keys are the lowercased name plus the index, and ids run 1 to 7, so id 2 is Amy. Bob
            // and bob differ only in case.
            book.addOrUpdate(names[i].toLowerCase() + i, names[i], "", i + 1, statuses[i], "", "", "", "", null);
        }
        return book;
    }

    private static String shown(ContactBook book) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < book.size(); i++) {
            s.append(i > 0 ? " " : "").append(((ServerEntry) book.getItemOrNull(i)).details.getDisplayName());
        }
        return s.toString();
    }

    @Test
    public void orderZeroSortsByStatusThenNameOtherOrdersByNameAlone() {
        ContactBook book = book();
        book.update((byte) 0, (byte) 0, "");
        // online and away first, then number contacts (10), then offline; a negative status last;
        // a name that is the start of another goes first, equal names keep their order
        assertEquals("Bob bob Bobby Zoe Cat Amy Xi", shown(book));
        // Amy (id 2) goes from status 1 to 2 and joins the first group, where her name puts her
        // ahead of Bob.
        book.setStatus(2, 2);
        book.update((byte) 0, (byte) 0, "");
        assertEquals("a status change sorts again", "Amy Bob bob Bobby Zoe Cat Xi", shown(book));
        book.setStatus(2, 1);
        book.update((byte) 1, (byte) 0, "");
        assertEquals("Amy Bob bob Bobby Cat Xi Zoe", shown(book));
    }

    @Test
    public void filterHidesThatStatusAndTextKeepsTheNamesStartingWithIt() {
        ContactBook book = book();
        // Filter 1 hides status 1, which here is Amy alone.
        book.update((byte) 1, (byte) 1, "");
        assertEquals("filter 1 hides the offline contacts", "Bob bob Bobby Cat Xi Zoe", shown(book));
        assertEquals("the hidden ones stay in the book", 7, book.count());
        book.update((byte) 1, (byte) 0, "");
        assertEquals("filter 0 shows them all", 7, book.size());
        book.update((byte) 1, (byte) 0, "BOB");
        assertEquals("Bob bob Bobby", shown(book));
        book.update((byte) 1, (byte) 0, "bobb");
        assertEquals("Bobby", shown(book));
        // Filter and text both apply. Amy starts with am but is offline and so hidden, leaving
        // nothing.
        book.update((byte) 1, (byte) 1, "am");
        assertEquals("", shown(book));
    }
}
