/*
 * Signs or verifies a message digest with RSA and PKCS #1 v1.5 padding. The constructor picks a
 * fixed prefix from digest.getName() and throws for any other name, and bytes passed to writeRange
 * go into that digest. tryRead raises a signature to the public exponent and compares the result
 * with the padded encoding of the current digest, while readInto builds that encoding and applies
 * the private key. Each of the two throws IllegalStateException when its key is not set.
 */
package net.brinevio.radiant.lite;

import java.math.BigInteger;

import mojo.CacheUtils;
import mojo.Platform;

public final class RsaCipher extends ByteBuffer2 {
    private static final byte digestInfoMd2[] = {
        48, 32, 48, 12, 6, 8, 42, -122,
        72, -122, -9, 13, 2, 2, 5, 0,
        4, 16
    };
    private static final byte digestInfoMd5[] = {
        48, 32, 48, 12, 6, 8, 42, -122,
        72, -122, -9, 13, 2, 5, 5, 0,
        4, 16
    };
    private static final byte digestInfoSha1[] = {
        48, 33, 48, 9, 6, 5, 43, 14,
        3, 2, 26, 5, 0, 4, 20
    };
    private static final byte digestInfoSha256[] = {
        48, 49, 48, 13, 6, 9, 96, -122,
        72, 1, 101, 3, 4, 2, 1, 5,
        0, 4, 32
    };
    private static final byte digestInfoSha384[] = {
        48, 65, 48, 13, 6, 9, 96, -122,
        72, 1, 101, 3, 4, 2, 2, 5,
        0, 4, 48
    };
    private static final byte digestInfoSha512[] = {
        48, 81, 48, 13, 6, 9, 96, -122,
        72, 1, 101, 3, 4, 2, 3, 5,
        0, 4, 64
    };
    private JsonUtils privateKey;
    private ByteStream digest;
    private byte[] encodedDigestInfo;
    private BigIntPair publicKey;

    public RsaCipher(ByteStream digest, BigIntPair key, JsonUtils privKey) {
        this.digest = digest;
        String algorithm = digest.getName();
        byte ad[];
        if(algorithm.equals("MD2"))
            ad = digestInfoMd2;
        else
        if(algorithm.equals("MD5"))
            ad = digestInfoMd5;
        else
        if(algorithm.equals("SHA-1"))
            ad = digestInfoSha1;
        else
        if(algorithm.equals("SHA-256"))
            ad = digestInfoSha256;
        else
        if(algorithm.equals("SHA-384"))
            ad = digestInfoSha384;
        else
        if(algorithm.equals("SHA-512"))
            ad = digestInfoSha512;
        else
            throw new IllegalArgumentException();
        encodedDigestInfo = ad;
        publicKey = key;
        privateKey = null;
    }

    @Override
    public int size() {
        // Byte length of the modulus, rounded up: 2048 bits gives 256, and no key gives 0.
        int i;
        if(publicKey != null)
            i = publicKey.first.bitLength();
        else
        if(privateKey != null)
            i = privateKey.getBigInteger().bitLength();
        else
            i = 0;
        return (i + 7) / 8;
    }

    @Override
    public void writeRange(byte abyte0[], int i, int j) {
        digest.putRange(abyte0, 0, j);
    }

    @Override
    public void readInto(byte abyte0[], int i) {
        if(privateKey == null)
            throw new IllegalStateException();
        // The signature is as long as the modulus in bytes.
        int j = (privateKey.getBigInteger().bitLength() + 7) / 8;
        byte abyte1[] = padPkcs1(encodedDigestInfo, digest.toBytes(), j);
        JsonUtils key = privateKey;
        byte abyte2[] = rsaRaw(abyte1, key.getBigInteger(), key.getBigDecimal());
        Platform.copy(abyte2, 0, abyte0, 0, abyte2.length);
    }

    @Override
    public boolean tryRead(byte signature[]) {
        if(publicKey == null)
            throw new IllegalStateException();
        // A signature of any other length fails at once, before any modPow.
        int i = (publicKey.first.bitLength() + 7) / 8;
        if(signature.length != i)
            return false;
        boolean flag;
        try
        {
            byte abyte1[] = digest.toBytes();
            BigIntPair key = publicKey;
            byte abyte0[] = rsaRaw(signature, key.first, key.second);
            byte abyte2[] = padPkcs1(encodedDigestInfo, abyte1, i);
            flag = CacheUtils.bytesEqual(abyte0, abyte2);
        }
        catch(Exception exception)
        {
            flag = false;
        }
        return flag;
    }

    /**
     * Reads the input as an unsigned big-endian number, which must be below the modulus, and
     * raises it to the exponent. The result is then forced to exactly the modulus byte length,
     * since toByteArray can add a leading 0 sign byte or give fewer bytes. For a 128-byte modulus,
     * a 129-byte result loses its leading 0 and a 126-byte result is copied 2 bytes in, after zero
     * bytes.
     */
    private static byte[] rsaRaw(byte abyte0[], BigInteger biginteger, BigInteger biginteger1) {
        BigInteger biginteger2 = new BigInteger(1, abyte0);
        if(biginteger2.compareTo(biginteger) >= 0)
            throw new IllegalStateException();
        BigInteger biginteger3 = biginteger2.modPow(biginteger1, biginteger);
        int i = biginteger.bitLength() + 7 >> 3;
        byte abyte1[] = biginteger3.toByteArray();
        int j = abyte1.length;
        if(j != i)
            if(j == i + 1 && abyte1[0] == 0)
            {
                byte abyte3[] = new byte[i];
                Platform.copy(abyte1, 1, abyte3, 0, i);
                abyte1 = abyte3;
            } else
            {
                byte abyte2[] = new byte[i];
                Platform.copy(abyte1, 0, abyte2, i - j, j);
                abyte1 = abyte2;
            }
        return abyte1;
    }

    /**
     * Builds 0x00, 0x01, a run of 0xFF bytes, 0x00, the prefix and the hash, filling exactly i
     * bytes. The 11-byte minimum leaves at least eight 0xFF bytes; a 19-byte prefix and 32-byte
     * hash in 128 bytes give a run of 128 - 51 - 3 = 74.
     */
    private static byte[] padPkcs1(byte abyte0[], byte abyte1[], int i) {
        int j = abyte0.length;
        int k = abyte1.length + j;
        if(i < k + 11)
            throw new IllegalArgumentException("emLen too short");
        byte abyte2[] = new byte[i];
        abyte2[0] = 0;
        abyte2[1] = 1;
        int l = i - k - 3;
        int i1 = 2;
        for(int j1 = 0; j1 < l; j1++)
            abyte2[i1++] = -1;

        abyte2[i1++] = 0;
        Platform.copy(abyte0, 0, abyte2, i1, abyte0.length);
        Platform.copy(abyte1, 0, abyte2, i1 + abyte0.length, abyte1.length);
        return abyte2;
    }
}
