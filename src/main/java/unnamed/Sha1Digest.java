/*
 * Computes a SHA-1 digest incrementally. update packs bytes big-endian into 32-bit words four at a
 * time, and every 16 words processBlock runs the 80-round compression into the five state words.
 * finish appends the 0x80 byte, zero-fills to the block boundary and puts the bit length in words
 * 14 and 15. It then writes the 20-byte digest and resets, so one instance can hash message after
 * message.
 */
package unnamed;

public final class Sha1Digest
{
  private byte[] buffer = new byte[4];
  private int bufferPos = 0;
  private long totalBytes;
  private int digestA;
  private int digestB;
  private int digestC;
  private int digestD;
  private int digestE;
  private int[] words = new int[80];
  private int wordIndex;

  public Sha1Digest()
  {
    reset();
  }

  private final void updateByte(byte in)
  {
    // Bytes gather in the 4-byte buffer; a full buffer becomes one word, and every byte counts
    // toward the length field.
    buffer[(bufferPos++)] = in;
    if (bufferPos == buffer.length) {
      processWord(buffer, 0);
      bufferPos = 0;
    }
    totalBytes += 1L;
  }

  public final void update(byte[] in, int inOff, int len)
  {
    // First completes any partly filled word byte by byte, so the next loop can read whole words
    // straight from the input.
    while ((bufferPos != 0) && (len > 0)) {
      updateByte(in[inOff]);
      inOff++;
      len--;
    }
    // The test is strictly greater, so the last 4 bytes go through updateByte; an aligned len of 8
    // gives one direct word, then four single bytes that fill and flush the buffer.
    while (len > buffer.length) {
      processWord(in, inOff);
      inOff += buffer.length;
      len -= buffer.length;
      totalBytes += buffer.length;
    }
    while (len > 0) {
      updateByte(in[inOff]);
      inOff++;
      len--;
    }
  }

  private void processWord(byte[] in, int inOff)
  {
    // The first byte needs no mask because shifting by 24 discards its sign-extended bits.
    words[(wordIndex++)] = (in[inOff] << 24 | (in[(inOff + 1)] & 0xFF) << 16 | (in[(inOff + 2)] & 0xFF) << 8 | in[(inOff + 3)] & 0xFF);
    if (wordIndex == 16) {
      processBlock();
    }
  }

  private static void writeInt(int n, byte[] arr, int off)
  {
    arr[(off++)] = (byte)(n >> 24);
    arr[(off++)] = (byte)(n >>> 16);
    arr[(off++)] = (byte)(n >>> 8);
    arr[off] = (byte)n;
  }

  /**
   * out needs at least 20 bytes from outOff.
   */
  public final void finish(byte[] out, int outOff)
  {
    // The length is taken before padding, so the padding bytes are not counted in it.
    long totalBitLength = totalBytes << 3;
    updateByte((byte)-128);
    while (bufferPos != 0) {
      updateByte((byte)0);
    }
    // If more than 14 words are used, the two length words no longer fit. That block is compressed
    // first, and the length goes into the fresh zeroed block.
    if (wordIndex > 14) {
      processBlock();
    }
    words[14] = (int)(totalBitLength >>> 32);
    words[15] = (int)totalBitLength;
    processBlock();
    writeInt(digestA, out, outOff);
    writeInt(digestB, out, outOff + 4);
    writeInt(digestC, out, outOff + 8);
    writeInt(digestD, out, outOff + 12);
    writeInt(digestE, out, outOff + 16);
    reset();
  }

  public final void reset()
  {
    totalBytes = 0L;
    bufferPos = 0;
    for (int nn = 0; nn < buffer.length; nn++) {
      buffer[nn] = 0;
    }
    // These are the standard SHA-1 initial chaining values.
    digestA = 1732584193;
    digestB = -271733879;
    digestC = -1732584194;
    digestD = 271733878;
    digestE = -1009589776;
    wordIndex = 0;

    int nn = 0;
    while (nn != words.length) {
      words[nn] = 0;
      nn++;
    }
  }

  private static int choose(int x, int y, int z)
  {
    // x ^ 0xFFFFFFFF is ~x, so each bit comes from y where x has a 1 and from z where x has a 0.
    return x & y | (x ^ 0xFFFFFFFF) & z;
  }

  private static int majority(int A, int B, int C)
  {
    // A result bit is 1 when at least two of the three inputs have it set.
    return A & B | A & C | B & C;
  }

  private void processBlock()
  {
    int idx = 16;
    // Expands 16 message words to 80, each the XOR of four earlier words rotated left by one.
    while (idx < 80) {
      int t = words[(idx - 3)] ^ words[(idx - 8)] ^ words[(idx - 14)] ^ words[(idx - 16)];
      words[idx] = (t << 1 | t >>> 31);
      idx++;
    }

    int a = digestA;
    int b = digestB;
    int c = digestC;
    int d = digestD;
    int e = digestE;
    idx = 0;
    int i = 0;
    // Each stage is 20 rounds done as 4 passes of 5 unrolled rounds. The variables swap roles each
    // round instead of being shifted, and after five rounds they line up again.
    while (i < 4)
    {
      // Each round adds rotl(a,5), the stage function, one word and the stage constant into the
      // target variable, then rotates another variable left by 30.
      e += (a << 5 | a >>> 27) + choose(b, c, d) + words[(idx++)] + 1518500249;b = b << 30 | b >>> 2;
      d += (e << 5 | e >>> 27) + choose(a, b, c) + words[(idx++)] + 1518500249;a = a << 30 | a >>> 2;
      c += (d << 5 | d >>> 27) + choose(e, a, b) + words[(idx++)] + 1518500249;e = e << 30 | e >>> 2;
      b += (c << 5 | c >>> 27) + choose(d, e, a) + words[(idx++)] + 1518500249;d = d << 30 | d >>> 2;
      a += (b << 5 | b >>> 27) + choose(c, d, e) + words[(idx++)] + 1518500249;c = c << 30 | c >>> 2;
      i++;
    }
    i = 0;
    while (i < 4)
    {
      e += (a << 5 | a >>> 27) + (b ^ c ^ d) + words[(idx++)] + 1859775393;b = b << 30 | b >>> 2;
      d += (e << 5 | e >>> 27) + (a ^ b ^ c) + words[(idx++)] + 1859775393;a = a << 30 | a >>> 2;
      c += (d << 5 | d >>> 27) + (e ^ a ^ b) + words[(idx++)] + 1859775393;e = e << 30 | e >>> 2;
      b += (c << 5 | c >>> 27) + (d ^ e ^ a) + words[(idx++)] + 1859775393;d = d << 30 | d >>> 2;
      a += (b << 5 | b >>> 27) + (c ^ d ^ e) + words[(idx++)] + 1859775393;c = c << 30 | c >>> 2;
      i++;
    }
    i = 0;
    while (i < 4)
    {
      e += (a << 5 | a >>> 27) + majority(b, c, d) + words[(idx++)] + -1894007588;b = b << 30 | b >>> 2;
      d += (e << 5 | e >>> 27) + majority(a, b, c) + words[(idx++)] + -1894007588;a = a << 30 | a >>> 2;
      c += (d << 5 | d >>> 27) + majority(e, a, b) + words[(idx++)] + -1894007588;e = e << 30 | e >>> 2;
      b += (c << 5 | c >>> 27) + majority(d, e, a) + words[(idx++)] + -1894007588;d = d << 30 | d >>> 2;
      a += (b << 5 | b >>> 27) + majority(c, d, e) + words[(idx++)] + -1894007588;c = c << 30 | c >>> 2;
      i++;
    }
    i = 0;
    while (i <= 3)
    {
      e += (a << 5 | a >>> 27) + (b ^ c ^ d) + words[(idx++)] + -899497514;b = b << 30 | b >>> 2;
      d += (e << 5 | e >>> 27) + (a ^ b ^ c) + words[(idx++)] + -899497514;a = a << 30 | a >>> 2;
      c += (d << 5 | d >>> 27) + (e ^ a ^ b) + words[(idx++)] + -899497514;e = e << 30 | e >>> 2;
      b += (c << 5 | c >>> 27) + (d ^ e ^ a) + words[(idx++)] + -899497514;d = d << 30 | d >>> 2;
      a += (b << 5 | b >>> 27) + (c ^ d ^ e) + words[(idx++)] + -899497514;c = c << 30 | c >>> 2;
      i++;
    }
    // Adds the round results into the chaining state; int overflow wraps modulo 2^32 as SHA-1
    // expects.
    digestA += a;
    digestB += b;
    digestC += c;
    digestD += d;
    digestE += e;
    wordIndex = 0;
    // Zeroes the 16 message words so the next block and finish's padding start clean.
    for (int nn = 0; nn < 16; nn++)
      words[nn] = 0;
  }
}
