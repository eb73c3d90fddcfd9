/*
 * Checks the Checksum, Sha1Digest, BigNumber and Tokenizer helpers against fixed expected values,
 * each used on its own. Checksum is driven by reset with an optional key, then update, then
 * getValue. BigNumber takes big-endian bytes behind a leading zero sign byte.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The checksum, digest, big-number and tokenizer helpers that the connection and the chat view rest on. */
public class CodecTest {

    /**
     * A null key gives the plain CRC. Any key goes through reset before the data.
     */
    private static int checksum(byte[] key, byte[] data) {
        Checksum c = new Checksum();
        c.reset(key);
        c.update(data);
        return c.getValue();
    }

    @Test
    public void checksumUnkeyedIsCrc32AndKeyedDependsOnTheKey() throws Exception {
        byte[] data = "123456789".getBytes("US-ASCII");
        // 0xCBF43926 is the standard CRC-32 check value for the ASCII digits 1 to 9. Feeding one
        // byte at a time must give the same value as updating with the whole array.
        assertEquals(0xCBF43926, checksum(null, data));
        Checksum bytewise = new Checksum();
        for (int i = 0; i < data.length; i++) {
            bytewise.update(data[i]);
        }
        assertEquals(0xCBF43926, bytewise.getValue());
        // Repeating the same key gives the same value. A 20-byte key that changes only in its last
        // byte gives a different result, so that byte takes part.
        byte[] key = new byte[20];
        key[0] = 7;
        int keyed = checksum(key, data);
        assertNotEquals(checksum(null, data), keyed);
        assertEquals(keyed, checksum(key, data));
        key[19] = 1;
        assertNotEquals(keyed, checksum(key, data));
    }

    @Test
    public void sha1DigestIsWrittenAtTheGivenOffset() throws Exception {
        byte[] data = "abc".getBytes("US-ASCII");
        Sha1Digest sha1 = new Sha1Digest();
        sha1.update(data, 0, data.length);
        byte[] out = new byte[24];
        out[0] = 9;
        // The 20-byte digest written at offset 4 ends exactly at the array's end and must equal
        // the platform's SHA-1 of the same input.
        sha1.finish(out, 4);
        assertEquals("the bytes before the offset are kept", 9, out[0]);
        assertArrayEquals(java.security.MessageDigest.getInstance("SHA-1").digest(data), java.util.Arrays.copyOfRange(out, 4, 24));
    }

    @Test
    public void modPowMatchesKnownValues() {
        // 4^13 mod 497 = 445; callers prepend a zero sign byte
        BigNumber base = new BigNumber(new byte[] {0, 4});
        byte[] r = base.modPow(new BigNumber(new byte[] {0, 13}), new BigNumber(new byte[] {0, 1, (byte) 0xF1})).toByteArray();
        assertEquals(445, new java.math.BigInteger(1, r).intValue());
        // a magnitude with its top bit set stays positive behind the sign byte
        r = new BigNumber(new byte[] {0, (byte) 0xFF}).modPow(new BigNumber(new byte[] {0, 2}), new BigNumber(new byte[] {0, 1, 0, 1})).toByteArray();
        assertEquals(255 * 255 % 65537, new java.math.BigInteger(1, r).intValue());
    }

    @Test(expected = Exception.class)
    public void modPowWithZeroModulusThrowsAnException() {
        new BigNumber(new byte[] {0, 4}).modPow(new BigNumber(new byte[] {0, 1}), new BigNumber(new byte[] {0}));
    }

    @Test
    public void tokenizerHandlesNullAndDelimitersAtTheEnds() {
        Tokenizer none = new Tokenizer(" ", null);
        assertFalse(none.hasMore());
        assertNull(none.next());
        // Delimiters at either end yield no empty tokens: ".3.2 0." splits into 3, 2 and 0, and
        // next returns null once the tokens are used up.
        Tokenizer t = new Tokenizer(". ", ".3.2 0.");
        assertEquals("3", t.next());
        assertTrue(t.hasMore());
        assertEquals("2", t.next());
        assertEquals("0", t.next());
        assertFalse(t.hasMore());
        assertNull(t.next());
    }
}
