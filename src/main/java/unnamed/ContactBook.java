package unnamed;

import java.util.Vector;

/**
 * The contact list: one ServerEntry per contact id, sorted by the contact
 * order, shown through the ItemSource interface. getItemOrNull and size see
 * only the entries that pass the filter; getItem and count see them all.
 */
public final class ContactBook extends ItemSource {
    /** The ServerEntries */
    public Vector items = new Vector();
    /** The list is complete (kind 37 without field 104, or kind 27 code 17) */
    public boolean active;
    /** An entry was added or changed since the list was last sorted */
    public boolean sortPending;
    /** The entries that pass the filter, in the sorted order */
    private Vector shown = new Vector();
    /** The order the entries were last sorted by, -1 before the first sort */
    private byte order = -1;

    /**
     * An out-of-range index gives null.
     */
    public final synchronized Item getItem(int index) {
        if (index < 0 || index >= items.size()) {
            return null;
        }
        return (ServerEntry) items.elementAt(index);
    }

    public final synchronized Item getItemOrNull(int index) {
        if (index < 0 || index >= shown.size()) {
            return null;
        }
        return (ServerEntry) shown.elementAt(index);
    }

    public final int count() {
        return items.size();
    }

    public final int size() {
        return shown.size();
    }

    /**
     * Drops every entry; the list is no longer complete.
     */
    public final synchronized void clear() {
        items.removeAllElements();
        shown.removeAllElements();
        active = false;
    }

    /**
     * @return the entry with that contact id (field 6), or null
     */
    public final synchronized ServerEntry findById(int id) {
        for (int i = 0; i < items.size(); i++) {
            ServerEntry entry = (ServerEntry) items.elementAt(i);
            if (entry.id == id) {
                return entry;
            }
        }
        return null;
    }

    /**
     * @return the entry with that handle (field 8), or null
     */
    public final synchronized ServerEntry findByKey(String handle) {
        for (int i = 0; i < items.size(); i++) {
            ServerEntry entry = (ServerEntry) items.elementAt(i);
            if (handle.equals(entry.label)) {
                return entry;
            }
        }
        return null;
    }

    public final ServerEntry findByLabel(String label) {
        return findByKey(label);
    }

    /**
     * @exception ArrayIndexOutOfBoundsException when the index is out of range
     */
    public final ServerEntry getItemAt(int index) {
        return (ServerEntry) items.elementAt(index);
    }

    /**
     * @return the current status of the contact, or -1 when it is not listed
     */
    public final synchronized int getStatus(int id) {
        ServerEntry entry = findById(id);
        if (entry == null) {
            return -1;
        }
        return entry.status;
    }

    public final synchronized void setStatus(int id, int status) {
        ServerEntry entry = findById(id);
        if (entry != null) {
            entry.setStatus(status);
            sortPending = true;
        }
    }

    /**
     * A row with status 99: the contact was removed. It is found by its handle,
     * or by its number when the handle is empty (a phone-number contact).
     */
    public final synchronized void removeContact(String handle, String number) {
        for (int i = 0; i < items.size(); i++) {
            ServerEntry entry = (ServerEntry) items.elementAt(i);
            if (handle != null && handle.length() > 0 ? handle.equals(entry.label)
                    : number != null && number.equals(entry.details.lastName)) {
                items.removeElementAt(i);
                return;
            }
        }
    }

    /**
     * Insert or update the entry of one kind-37 row. Field 139 is not kept.
     */
    public final synchronized void addOrUpdate(String handle, String name, String number, int id, int status,
            String mood, String email, String fax, String phone, String extra) {
        ServerEntry entry = findById(id);
        if (entry == null) {
            entry = new ServerEntry(id, status);
            items.addElement(entry);
        }
        entry.label = handle;
        entry.setStatus(status);
        entry.details.firstName = handle;
        entry.details.nickname = name;
        entry.details.lastName = number;
        entry.details.website = mood;
        entry.details.email = email;
        entry.details.fax = fax;
        entry.details.phone = phone;
        sortPending = true;
    }

    /**
     * Sorts the entries if one was added or changed, or the order changed, and picks the ones
     * shown. Order 0 (Client.getOrder) sorts by status (TypeOrdering), then by name; any other
     * order by name alone. Filter 0 (Client.getFilter) shows every entry, any other value hides
     * the entries with that status (1: offline). A non-empty text shows only the entries whose
     * name starts with it, without regard to case.
     */
    public final synchronized void update(byte order, byte filter, String text) {
        if (sortPending || order != this.order) {
            Ordering ordering = order == 0 ? (Ordering) new ChainedComparator(new TypeOrdering(), new NameComparator())
                    : new NameComparator();
            Vector sorted = new Vector(items.size());
            for (int i = 0; i < items.size(); i++) {
                ServerEntry entry = (ServerEntry) items.elementAt(i);
                // after the last entry that does not sort behind it, so equal entries keep their order
                int pos = sorted.size();
                while (pos > 0 && ordering.compare((ServerEntry) sorted.elementAt(pos - 1), entry) > 0) {
                    pos--;
                }
                sorted.insertElementAt(entry, pos);
            }
            items.removeAllElements();
            for (int i = 0; i < sorted.size(); i++) {
                items.addElement(sorted.elementAt(i));
            }
            this.order = order;
            sortPending = false;
        }
        Matcher matcher = new IntFieldMatcher();
        shown.removeAllElements();
        for (int i = 0; i < items.size(); i++) {
            ServerEntry entry = (ServerEntry) items.elementAt(i);
            if ((filter == 0 || matcher.matches(entry, filter, true))
                    && entry.details.getDisplayName().regionMatches(true, 0, text, 0, text.length())) {
                shown.addElement(entry);
            }
        }
    }
}
