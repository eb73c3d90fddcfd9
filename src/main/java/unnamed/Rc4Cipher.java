package unnamed;

/**
 * RC4 stream cipher
 */
public final class Rc4Cipher {
   /**
    * Length of the key
    */
   private final int keyLength;
   /**
    * State blob
    */
   private int[] state = new int[256];
   /**
    * Iterators
    */
   private int i = 0, j = 0, swap;

   /**
    * Constructor, takes the key from data
    */
   public Rc4Cipher(final byte[] data) {
      // Initialization
      keyLength = data.length;
      for (int n = 0; n < 256; n++) {
         state[n] = n;
      }
      int index1 = 0;
      for (int index2 = 0; index2 < 256; index2++) {
         index1 = ((index1 + state[index2] + data[index2 % keyLength]) + 256) % 256;
         swap = state[index1];
         state[index1] = state[index2];
         state[index2] = swap;
      }
      // Skip the first 3*256 key bytes
      skipInitialBytes();
   }

   /**
    * Get the next key byte (8 bits)
    */
   public final int nextKeyByte() {
      // Advance the indices and swap their entries
      i = (i + 1) % 256;
      j = (j + state[i]) % 256;
      swap = state[j];
      state[j] = state[i];
      state[i] = swap;
      int index3 = (state[i] + state[j]) % 256;
      return state[index3];
   }

   /**
    * Crypt a single byte (symmetric encryption/decryption method)
    */
   public final byte crypt(byte b) {
      return (byte) (b ^ nextKeyByte());
   }

   /**
    * Reduce the bias of the key stream by skipping 768 iterations
    */
   private void skipInitialBytes() {
      int count = 768;
      while (count-- != 0) {
         nextKeyByte();
      }
   }
}
