package unnamed;

/**
 * One entry of a {@link Bundle}: a field id, its wire type and its value.
 * Wire types: 0 Integer, 1 Long, 2 byte[6] (IPv4 address and port),
 * 3 String, 4 byte[], 5 Bundle, 6 int[].
 */
public final class Payload {
    /** Field id */
    public int key;
    /** Wire type of the value */
    public int type;
    /** The value, typed as given by type */
    public Object payload;

    public Payload(int key, int type, Object payload) {
        this.key = key;
        this.type = type;
        this.payload = payload;
    }

    public final int getInt() {
        return ((Integer) payload).intValue();
    }

    public final long getLong() {
        return ((Long) payload).longValue();
    }

    public final byte[] getByteArray() {
        return (byte[]) payload;
    }

    public final int[] getIntArray() {
        return (int[]) payload;
    }
}
