package unnamed;

/**
 * Keyed 32-bit packet checksum: CRC-32 (reflected polynomial 0xEDB88320, bit
 * by bit). reset(key) loads the register with 0xFFFFFFFF and, when key is not
 * null, feeds the key bytes first; getValue() is the complement of the register.
 */
public final class Checksum {
    private int register;

    public Checksum() {
        reset(null);
    }

    public final void reset(byte[] key) {
        register = 0xFFFFFFFF;
        if (key != null) {
            update(key);
        }
    }

    public final void update(byte b) {
        register ^= b & 0xFF;
        for (int i = 0; i < 8; i++) {
            register = (register >>> 1) ^ (0xEDB88320 & -(register & 1));
        }
    }

    public final void update(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            update(bytes[i]);
        }
    }

    public final int getValue() {
        return ~register;
    }
}
