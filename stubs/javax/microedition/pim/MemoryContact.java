/*
 * In-memory contact behind the JSR-75 stand-ins (see PIM, MemoryContactList). Each field keeps
 * its values in order (String or String[]); attributes are accepted and not kept.
 */
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class MemoryContact implements Contact {

    private final MemoryContactList list;
    private final Hashtable fields = new Hashtable();

    MemoryContact(MemoryContactList list) {
        this.list = list;
    }

    public void commit() throws PIMException {
        list.commit(this);
    }

    public synchronized void addString(int field, int attributes, String value) {
        values(field).addElement(value);
    }

    public synchronized void addStringArray(int field, int attributes, String[] value) {
        values(field).addElement(value);
    }

    /**
     * Throws IndexOutOfBoundsException when the field has no value at index.
     */
    public synchronized String getString(int field, int index) {
        Vector values = (Vector) fields.get(new Integer(field));
        if (values == null) {
            throw new IndexOutOfBoundsException("no value in field " + field);
        }
        return (String) values.elementAt(index);
    }

    public synchronized int[] getFields() {
        int[] result = new int[fields.size()];
        int i = 0;
        for (Enumeration e = fields.keys(); e.hasMoreElements(); i++) {
            result[i] = ((Integer) e.nextElement()).intValue();
        }
        return result;
    }

    public synchronized int countValues(int field) {
        Vector values = (Vector) fields.get(new Integer(field));
        return values == null ? 0 : values.size();
    }

    /**
     * True when a string value or a string-array element contains lowerCaseText, ignoring case.
     */
    synchronized boolean contains(String lowerCaseText) {
        for (Enumeration e = fields.elements(); e.hasMoreElements();) {
            Vector values = (Vector) e.nextElement();
            for (int i = 0; i < values.size(); i++) {
                Object value = values.elementAt(i);
                String[] strings = value instanceof String[] ? (String[]) value : new String[] { (String) value };
                for (int j = 0; j < strings.length; j++) {
                    if (strings[j] != null && strings[j].toLowerCase().indexOf(lowerCaseText) != -1) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The field's value list, created empty on first use.
     */
    private Vector values(int field) {
        Vector values = (Vector) fields.get(new Integer(field));
        if (values == null) {
            values = new Vector();
            fields.put(new Integer(field), values);
        }
        return values;
    }
}
