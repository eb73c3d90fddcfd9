/*
 * The stand-in server's key pairs (the private half; their public half is in the client):
 *   N1/D1, 1024 bits, e = 65537: signs the block of key offer 22 (field 91). The client holds N1
 *         as ServerConnection.modulus (0, then N1 big-endian).
 *   N2/D2, 384 bits, e = 65537: the short key sent inside that block; the client encrypts the
 *         shared secret of key exchange 21 (field 79) with N2, and the server decrypts it with D2.
 * Made once for the stand-in; not a real server's keys.
 */
package standin;

import java.math.BigInteger;

final class Keys {

    static final BigInteger E = BigInteger.valueOf(65537);

    static final BigInteger N1 = new BigInteger(
            "9c4ea8a81c49f2b1c787f90525c197f36fa212a1b9e40042253efd9b06d52c24" +
            "c4d5913bf0f457e9318f6fd32de8d60829af5ef72192b242299ba8e6a5d2b107" +
            "6a0452ec79bab93217f48c8f1abe01c2d3753864db7f64e8546e350362cf00b4" +
            "0b54444e4bc65820c733c0af5c3f9b5ef8cab98e8b2ed12632f8651e9a06d8df", 16);

    static final BigInteger D1 = new BigInteger(
            "277c8786d07eaddcd3773a255ec0654e8e28f763fbbde982cc3df97b2c62b5e0" +
            "24097fc310bfe96573abb4a838b4d53d02aad6e6bf887b97d3430b8c18dffcf0" +
            "687d38ef08f2a5883b7a4ca4b73819ab027f3037bb0cd135c9c1cb45a8c989f0" +
            "0ecec548d56ae2fe66adf6cc5ac90737ed7bc4129c8b611515a850d93240de01", 16);

    static final BigInteger N2 = new BigInteger(
            "ccc0e7a0a82fb0aba84deaee3d527d40fd7974d4804c4ed39cff676af0c8ebb3" +
            "9e588bedb63b0228f9400d1e65b4db59", 16);

    static final BigInteger D2 = new BigInteger(
            "2c1a10ca05efdfb9d9928edba9d1aeb0e4e7d8463d2c327df712e41566f4a548" +
            "6dc04ab21212d9765751842403fd0641", 16);

    private Keys() {
    }
}
