package unnamed;

/**
 * RSA style block cipher helpers: building a padded block with a SHA-1
 * digest, and decoding a block received from the server.
 */
public final class BlockCipher {
   /** Primary key (exponent)
    */
   public final BigNumber exponent;
   /** Secondary key (modulus, null when built from a single key)
    */
   public BigNumber modulus = null;
   /** Block size of the key (used internally and must match the key)
    */
   private final int blockSize;


   /**
    * Constructor with primary and secondary key (128 byte blocks)
    */
   public BlockCipher(final int type, final byte[] exponent, final byte[] modulus) {
      this.exponent = new BigNumber(exponent);
      this.modulus = new BigNumber(modulus);
      blockSize = 128;
   }

   /**
    * Constructor with a primary key only (48 byte blocks)
    */
   public BlockCipher(final int type, final byte[] exponent) {
      this.exponent = new BigNumber(exponent);
      blockSize = 48;
   }

   /**
    * Build a 48 byte padded block holding the data and its SHA-1 digest
    *
    * @param block data to put into the block (at most 26 bytes)
    * @param mode unused
    *
    * @return Padded block
    */
   public static byte[] encodeBlock(final byte[] block, final int mode) {
      try {
         byte[] res = new byte[48];
         final Sha1Digest digest = new Sha1Digest();
         byte[] hashResult = new byte[20];
         digest.update(block, 0, block.length);
         digest.finish(hashResult, 0);
         System.arraycopy(hashResult, 0, res, 27, hashResult.length);
         res[47] = (byte) 0xbc;
         if (block.length <= 26) {
            res[0] = 0x4b;
            int i;
            for (i = 0; i < (26 - block.length); i++) {
               res[i + 1] = (byte) 0xbb;
            }
            res[i] &= 0xfe;
            System.arraycopy(block, 0, res, i + 1, block.length);
            return res;
         }
         throw new Exception();
      } catch (final Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * Decode a block received from the server with the connection's key
    *
    * @param data source data, starting with the bytes 83, 75
    * @param session connection context/state
    *
    * @return The 49 byte result, or null if the data or the decoded header is
    *         invalid
    */
   public static byte[] decodeBlock(final byte[] data, final ServerConnection connection) {
      byte[] buf = new byte[128];
      if ((data[0] != 83) || (data[1] != 75)) {
         return null;
      }
      System.arraycopy(data, 2, buf, 0, buf.length);
      final BlockCipher key = connection.rsaKey;
      byte[] b1 = TextUtils.reverseTruncated(buf, 128);
      byte[] b2 = new byte[b1.length];
      byte[] b3 = new byte[key.blockSize];
      final int numBlocks = b1.length / key.blockSize;
      for (int j = 0; j < numBlocks; j++) {
         System.arraycopy(b1, j * key.blockSize, b3, 0, key.blockSize);
         final BigNumber bn = new BigNumber(TextUtils.reverseWithPrefix(b3));
         final BigNumber r = bn.modPow(key.exponent, key.modulus);
         b3 = TextUtils.reverseTruncated(r.toByteArray(), key.blockSize);
         System.arraycopy(b3, 0, b2, j * (key.blockSize - 1), key.blockSize - 1);
      }
      // Check the decoded header
      if ((b2.length < 128) || (b2[0] != (byte) 0xbc)) {
         return null;
      }
      final byte[] res = new byte[49];
      if ((b2[70] == 83) && (b2[69] == 85)) {
         for (int i = 0; i < 48; i++) {
            res[i + 1] = b2[68 - i];
         }
         return res;
      }
      return null;
   }

   /**
    * Reflect a throwable up the call chain when it can't be directly thrown
    */
   private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
      throw (T) t;
   }
}
