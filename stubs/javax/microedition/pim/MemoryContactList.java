/*
 * In-memory implementation behind the JSR-75 stand-ins (see PIM): the phone book of the emulator.
 * Supported fields: FORMATTED_NAME, NAME (a string array of 5: NAME_FAMILY..NAME_SUFFIX = 0..4),
 * TEL and UID. A contact joins the list on its first commit(), which also gives it a UID.
 * items(value) returns the contacts that have a string value, or an element of a string array,
 * containing value, ignoring case.
 */
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Vector;

final class MemoryContactList implements ContactList {

    private final Vector contacts = new Vector();
    private int lastUid = 0;

    public Contact createContact() {
        return new MemoryContact(this);
    }

    synchronized void commit(MemoryContact contact) {
        if (!contacts.contains(contact)) {
            contacts.addElement(contact);
            contact.addString(Contact.UID, Contact.ATTR_NONE, String.valueOf(++lastUid));
        }
    }

    public synchronized void removeContact(Contact contact) throws PIMException {
        if (!contacts.removeElement(contact)) {
            throw new PIMException("contact is not in the list");
        }
    }

    /**
     * A copy, so the caller may remove contacts while it walks the result (as for items(value)).
     */
    public synchronized Enumeration items() throws PIMException {
        return ((Vector) contacts.clone()).elements();
    }

    /**
     * A copy, so the caller may remove contacts while it walks the result.
     */
    public synchronized Enumeration items(String matchingValue) throws PIMException {
        Vector found = new Vector();
        for (int i = 0; i < contacts.size(); i++) {
            MemoryContact contact = (MemoryContact) contacts.elementAt(i);
            if (contact.contains(matchingValue.toLowerCase())) {
                found.addElement(contact);
            }
        }
        return found.elements();
    }

    public boolean isSupportedField(int field) {
        return field == Contact.FORMATTED_NAME || field == Contact.NAME || field == Contact.TEL
                || field == Contact.UID;
    }

    public boolean isSupportedArrayElement(int stringArrayField, int arrayElement) {
        return stringArrayField == Contact.NAME && arrayElement >= 0 && arrayElement < 5;
    }

    public int stringArraySize(int stringArrayField) {
        if (stringArrayField != Contact.NAME) {
            throw new IllegalArgumentException("not a string array field: " + stringArrayField);
        }
        return 5;
    }
}
