/*
 * In-memory implementation behind the JSR-75 stand-ins (see PIM): the phone book of the emulator.
 * Supported fields: FORMATTED_NAME, NAME (a string array of 5: NAME_FAMILY..NAME_SUFFIX = 0..4),
 * TEL and UID. A contact joins the list on its first commit(), which also gives it a UID.
 * items(value) returns the contacts that have a string value, or an element of a string array,
 * containing value, ignoring case.
 *
 * With the system property pim.contacts=FILE the phone book is that text file (UTF-8): read when
 * the list is made, written anew after each commit() and removeContact(), so it can be filled
 * and watched from outside the app. One contact a line, "UID | NAME | TEL | TEL ..."; an empty
 * UID gets the next free one, an empty NAME none; lines starting with '#' are skipped. The NAME
 * array is not kept in the file.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

final class MemoryContactList implements ContactList {

    private final Vector contacts = new Vector();
    private int lastUid = 0;
    private final String file = System.getProperty("pim.contacts");

    MemoryContactList() {
        if (file == null) {
            return;
        }
        Vector unnumbered = new Vector();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.trim().length() == 0 || line.startsWith("#")) {
                    continue;
                }
                String[] parts = line.split("\\|");
                MemoryContact contact = new MemoryContact(this);
                if (parts.length > 1 && parts[1].trim().length() > 0) {
                    contact.addString(Contact.FORMATTED_NAME, Contact.ATTR_NONE, parts[1].trim());
                }
                for (int i = 2; i < parts.length; i++) {
                    contact.addString(Contact.TEL, Contact.ATTR_NONE, parts[i].trim());
                }
                String uid = parts[0].trim();
                if (uid.length() == 0) {
                    unnumbered.addElement(contact);
                } else {
                    contact.addString(Contact.UID, Contact.ATTR_NONE, uid);
                    try {
                        lastUid = Math.max(lastUid, Integer.parseInt(uid));
                    } catch (NumberFormatException e) {
                    }
                }
                contacts.addElement(contact);
            }
        } catch (IOException e) {
            // no file yet: an empty phone book, written on the first change
            return;
        }
        for (int i = 0; i < unnumbered.size(); i++) {
            ((MemoryContact) unnumbered.elementAt(i)).addString(Contact.UID, Contact.ATTR_NONE, String.valueOf(++lastUid));
        }
        save();
    }

    public Contact createContact() {
        return new MemoryContact(this);
    }

    synchronized void commit(MemoryContact contact) {
        if (!contacts.contains(contact)) {
            contacts.addElement(contact);
            contact.addString(Contact.UID, Contact.ATTR_NONE, String.valueOf(++lastUid));
        }
        save();
    }

    public synchronized void removeContact(Contact contact) throws PIMException {
        if (!contacts.removeElement(contact)) {
            throw new PIMException("contact is not in the list");
        }
        save();
    }

    /**
     * Writes the list to the pim.contacts file, if one is set.
     */
    private synchronized void save() {
        if (file == null) {
            return;
        }
        try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"))) {
            for (int i = 0; i < contacts.size(); i++) {
                Contact contact = (Contact) contacts.elementAt(i);
                StringBuffer line = new StringBuffer(contact.getString(Contact.UID, 0)).append(" | ");
                if (contact.countValues(Contact.FORMATTED_NAME) > 0) {
                    line.append(contact.getString(Contact.FORMATTED_NAME, 0));
                }
                for (int j = 0; j < contact.countValues(Contact.TEL); j++) {
                    line.append(" | ").append(contact.getString(Contact.TEL, j));
                }
                out.println(line);
            }
        } catch (IOException e) {
            System.err.println("pim.contacts: " + e);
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
