/*
 * Stand-in for JSR-75 (PIM optional package) javax.microedition.pim.ContactList, which the
 * emulator lacks. Only the members the client calls; the implementation is MemoryContactList.
 */
package javax.microedition.pim;

public interface ContactList extends PIMList {

    Contact createContact();

    void removeContact(Contact contact) throws PIMException;
}
