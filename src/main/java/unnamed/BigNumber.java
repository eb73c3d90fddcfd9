package unnamed;

import java.math.BigInteger;

/**
 * Non-negative big integer for the RSA steps of the key exchange.
 */
public final class BigNumber {
    private final BigInteger value;

    /**
     * @param bytes big-endian two's-complement bytes; callers prepend a 0 sign byte
     */
    public BigNumber(byte[] bytes) {
        this.value = new BigInteger(bytes);
    }

    private BigNumber(BigInteger value) {
        this.value = value;
    }

    /**
     * @exception ArithmeticException when the modulus is zero (NullPointerException when null)
     */
    public final BigNumber modPow(BigNumber exponent, BigNumber modulus) {
        return new BigNumber(value.modPow(exponent.value, modulus.value));
    }

    /**
     * @return big-endian bytes, possibly with a leading 0
     */
    public final byte[] toByteArray() {
        return value.toByteArray();
    }
}
