/*
 * Persists small typed values in one RMS record store shared through a static field, each record
 * tagged with a type byte and that type's format version ahead of the payload. The first
 * constructor call opens or creates the store; writes overwrite the existing record of a type or
 * add one, and reads take the first record whose leading byte matches. Missing, version-mismatched
 * and empty records all surface as InvalidRecordIDException, and closeStore releases the store so
 * a later construction reopens it.
 */
package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Persistent storage manager using RMS record stores.
 * Reads and writes records keyed by a type byte.
 */
public final class RecordStorage {

    /**
     * Indexed by the record type byte, so valid types are 0 to 28. Any other type throws
     * ArrayIndexOutOfBoundsException. Each stored record is laid out as
     * [type][recordVersions[type]][payload].
     */
    private static final byte[] recordVersions = {
        1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 1, 2, 1, 1, 2, 1, 1, 1, 1
    };
    /**
     * While null, every read throws InvalidRecordIDException and every write throws
     * RecordStoreFullException, since ensureSpace then sees 0 bytes free.
     */
    private static RecordStore store;

    /**
     * An opening failure is swallowed and leaves store null, so a later construction tries again.
     */
    public RecordStorage() {
        if (store == null) {
            try {
                store = RecordStore.openRecordStore("ThinV2", true);
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Returns the id of the first enumerated record whose first byte equals type, skipping empty
     * records, in whatever order RMS yields with no filter or comparator; throws
     * InvalidRecordIDException when nothing matches or store is null.
     */
    private static synchronized int findRecordId(byte type) throws RecordStoreException {
        if (store != null) {
            RecordEnumeration enumeration = null;
            try {
                enumeration = store.enumerateRecords(null, null, false);
            } catch (ArrayIndexOutOfBoundsException e) {
                throw new InvalidRecordIDException();
            }
            while (enumeration.hasNextElement()) {
                int nextRecordId = enumeration.nextRecordId();
                byte[] record;
                if ((record = store.getRecord(nextRecordId)).length > 0 && record[0] == type) {
                    enumeration.destroy();
                    return nextRecordId;
                }
            }
            enumeration.destroy();
        }
        throw new InvalidRecordIDException();
    }

    /**
     * A matching record is accepted only if its second byte equals recordVersions[type]. A record
     * with an empty payload is deleted, and the call throws as if it were missing. The enumeration
     * is destroyed before any return or throw.
     */
    private static synchronized byte[] readRecord(byte type) throws RecordStoreException {
        if (store != null) {
            RecordEnumeration enumeration = null;
            try {
                enumeration = store.enumerateRecords(null, null, false);
            } catch (ArrayIndexOutOfBoundsException e) {
                throw new InvalidRecordIDException();
            }
            while (enumeration.hasNextElement()) {
                int nextRecordId = enumeration.nextRecordId();
                byte[] record;
                if ((record = store.getRecord(nextRecordId)) != null && record.length > 0 && record[0] == type) {
                    enumeration.destroy();
                    // For a record [t, v, 7, 9] where v equals recordVersions[t], the result is
                    // [7, 9]; any other v is rejected without deleting the record.
                    if (record.length > 1 && recordVersions[type] == record[1]) {
                        byte[] data;
                        if ((data = new byte[record.length - 2]).length == 0) {
                            store.deleteRecord(nextRecordId);
                            throw new InvalidRecordIDException();
                        }
                        System.arraycopy(record, 2, data, 0, data.length);
                        return data;
                    }
                    throw new InvalidRecordIDException();
                }
            }
            enumeration.destroy();
        }
        throw new InvalidRecordIDException();
    }

    private synchronized void writeRecord(byte type, byte[] data) throws RecordStoreException {
        // Room is needed for the 2-byte header, the payload and a 100-byte margin; a 10-byte
        // payload needs 112 bytes free, otherwise nothing is written.
        ensureSpace(data.length + 2);
        byte[] record;
        (record = new byte[data.length + 2])[0] = type;
        record[1] = RecordStorage.recordVersions[type];
        System.arraycopy(data, 0, record, 2, data.length);
        try {
            // An existing record of this type is overwritten in place, so repeated writes reuse
            // its id; only when the lookup throws is a new record added.
            int id = findRecordId(type);
            if (store != null) {
                store.setRecord(id, record, 0, record.length);
            }
            return;
        } catch (InvalidRecordIDException e) {
            if (store != null) {
                store.addRecord(record, 0, record.length);
            }
            return;
        }
    }

    /**
     * Decodes with the platform default charset, the same one writeString's getBytes uses.
     */
    protected final synchronized String readString(byte type) throws RecordStoreException {
        return new String(readRecord(type));
    }

    /**
     * Returns the first payload byte, the value writeByte stored.
     */
    protected final synchronized byte readByte(byte type) throws RecordStoreException {
        return readRecord(type)[0];
    }

    /**
     * An empty string gives an empty payload, which is stored, but the next read deletes it and
     * throws as if it were missing.
     */
    protected final synchronized void writeString(byte type, String value) throws RecordStoreException {
        writeBytes(type, value.getBytes());
    }

    protected final synchronized void writeByte(byte type, byte value) throws RecordStoreException {
        writeRecord(type, new byte[] {value});
    }

    protected final synchronized void writeBytes(byte type, byte[] data) throws RecordStoreException {
        writeRecord(type, data);
    }

    protected final synchronized byte[] readBytes(byte type) throws RecordStoreException {
        return readRecord(type);
    }

    /**
     * Free space counts as 0 when store is null or the size query fails, so the check then always
     * throws.
     */
    private static synchronized void ensureSpace(int size) throws RecordStoreFullException {
        int available = 0;
        try {
            if (store != null) {
                available = store.getSizeAvailable();
            }
        } catch (Exception e) {
        }
        if (available < size + 100) {
            throw new RecordStoreFullException();
        }
    }

    /**
     * store becomes null only after a successful close; if closing throws, the error is dropped
     * and the old reference is kept.
     */
    public static void closeStore() {
        try {
            if (store != null) {
                store.closeRecordStore();
                store = null;
            }
        } catch (RecordStoreException e) {
        }
    }
}
