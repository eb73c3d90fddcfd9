/*
 * Stand-in for JSR-75 (PIM optional package) javax.microedition.pim.Contact, which the emulator
 * lacks. Only the members the client calls, with the JSR-75 constant values; the PIMItem methods
 * are declared here directly. The implementation is MemoryContact.
 */
package javax.microedition.pim;

public interface Contact {

    int ATTR_NONE = 0;
    int ATTR_OTHER = 32;

    int FORMATTED_NAME = 105;
    int NAME = 106;
    int TEL = 115;
    int UID = 117;

    void commit() throws PIMException;

    void addString(int field, int attributes, String value);

    void addStringArray(int field, int attributes, String[] value);

    String getString(int field, int index);

    int[] getFields();

    int countValues(int field);
}
