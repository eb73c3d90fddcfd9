/*
 * Stand-in for JSR-75 (PIM optional package) javax.microedition.pim.PIM, which the emulator lacks.
 * Only the contact list exists: one in-memory list (MemoryContactList) shared by every open in
 * this JVM and lost when it exits, unless the system property pim.contacts names a file to keep it
 * in (see MemoryContactList). The mode is not enforced.
 */
package javax.microedition.pim;

public abstract class PIM {

    public static final int CONTACT_LIST = 1;
    public static final int READ_WRITE = 3;

    private static PIM instance;

    protected PIM() {
    }

    public static synchronized PIM getInstance() {
        if (instance == null) {
            instance = new MemoryPIM();
        }
        return instance;
    }

    /**
     * Any list type but CONTACT_LIST throws PIMException.
     */
    public abstract PIMList openPIMList(int pimListType, int mode) throws PIMException;
}

final class MemoryPIM extends PIM {

    private final ContactList contacts = new MemoryContactList();

    public PIMList openPIMList(int pimListType, int mode) throws PIMException {
        if (pimListType != CONTACT_LIST) {
            throw new PIMException("only CONTACT_LIST is supported");
        }
        return contacts;
    }
}
