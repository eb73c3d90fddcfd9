/*
 * Stand-in for JSR-75 (PIM optional package) javax.microedition.pim.PIMList, which the emulator
 * lacks. Only the members the client calls (through ContactList).
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {

    Enumeration items() throws PIMException;

    Enumeration items(String matchingValue) throws PIMException;

    boolean isSupportedField(int field);

    boolean isSupportedArrayElement(int stringArrayField, int arrayElement);

    int stringArraySize(int stringArrayField);
}
