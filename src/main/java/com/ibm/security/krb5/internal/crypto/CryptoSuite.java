/*
 * Maps numeric checksum type codes to suite objects and defines the contract every suite
 * implements: fixed lengths, whether a key is needed, and computing and checking checksums.
 * forChecksumType is the factory, and getDefault reads a type from Config before handing it to
 * that factory. The base encrypt and verify always throw, so only subclasses that override them
 * can compute keyed checksums that way. compare delegates to MessageDigest.isEqual.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KdcErrException;

import java.security.MessageDigest;

/**
 * Base class of the checksum suites, selected by checksum type.
 */
public abstract class CryptoSuite {

    /**
     * Read once at class load through Boolean.getBoolean, so it is true only when the named system
     * property is set to "true".
     */
    private static boolean verbose = Boolean.getBoolean(decode(""));

    /**
     * Each call builds a fresh suite and nothing is cached. Any code outside the seven listed
     * cases, such as 2 or 0, ends in KdcErrException(15).
     */
    public static CryptoSuite forChecksumType(int type) throws KdcErrException {

        CryptoSuite suite = null;

        switch (type) {

        case 1:

            suite = new Crc32Suite();
            break;

        case 4:

            suite = new DesMacSuite();
            break;

        case 5:

            suite = new DesMacKSuite();
            break;

        case 7:

            suite = new Md5Suite();
            break;

        case 8:

            suite = new Md5DesSuite();
            break;

        case 12:

            suite = new Des3Suite();
            break;

        case -138:

            try {

                // The constructor looks up a Mac and throws KrbCryptoException if it cannot. That
                // failure is reported with the same code 15 as an unknown type, so callers see one
                // kind of error.
                suite = new Rc4HmacSuite();

            } catch (KrbCryptoException e) {

                throw new KdcErrException(15);
            }
            break;

        default:
            throw new KdcErrException(15);
        }

        return suite;
    }

    /**
     * Starts from 7 and replaces it with the configured type. When the first lookup gives -1 and
     * bypass is off, a second lookup is tried. A -1 left after both becomes 7, which selects
     * Md5Suite. If Config throws partway, type keeps the last value assigned, so a -1 from the
     * first lookup reaches forChecksumType and throws.
     */
    public static CryptoSuite getDefault() throws KdcErrException {

        boolean bypass = KrbCryptoException.bypass;

        int type = 7;

        try {

            Config c = Config.getInstance();

            type = c.getType(c.getDefault(decode(""), decode("")));

            // With the bypass flag set, the second lookup is skipped and a -1 falls straight to
            // the default.
            if (!bypass && type == -1) {

                type = c.getType(c.getDefault(decode(""), decode("")));
            }

            if (type == -1) {

                type = 7;
            }

        } catch (KrbException e) {
            // keep the last type read
        }

        return forChecksumType(type);
    }

    public abstract int getChecksumType();

    public abstract boolean isKeyed();

    public abstract int getChecksumLength();

    public abstract int getConfounderLength();

    public abstract int getSeedLength();

    public abstract int getKeyLength();

    public abstract byte[] checksum(byte[] data, int usage) throws KrbCryptoException;

    public abstract byte[] keyedChecksum(byte[] data, int usage, byte[] key) throws KrbCryptoException;

    public byte[] encrypt(byte[] plaintext, int len, byte[] key, int usage) throws KrbCryptoException {

        throw new KrbCryptoException(decode(""), new String[]{decode("")});
    }

    public abstract boolean verifyChecksum(byte[] key, int usage, byte[] data, byte[] checksum) throws KrbCryptoException;

    public boolean verify(byte[] key, int usage, byte[] data, int datalen, byte[] ciphertext) throws KrbCryptoException {

        throw new KrbCryptoException(decode(""), new String[]{decode("")});
    }

    public boolean compare(byte[] fromProvider, byte[] fromInitiator) {

        // MessageDigest.isEqual returns true only for arrays of equal length with matching bytes.
        return MessageDigest.isEqual(fromProvider, fromInitiator);
    }

    // XORs each character with a repeating five-value key
    private static String decode(String encoded) {

        // Each character is XORed with a mask picked by its index mod 5. For example, index 6
        // gives 6 % 5 = 1 and uses mask 47. XOR is its own inverse, so applying this twice
        // restores the input.
        char[] chars = encoded.toCharArray();
        int i = 0;

        while (i < chars.length) {

            char c = chars[i];
            int mask = 0;

            switch (i % 5) {

            case 0:

                mask = 123;
                break;

            case 1:

                mask = 47;
                break;

            case 2:

                mask = 64;
                break;

            case 3:

                mask = 39;
                break;

            default:

                mask = 31;
                break;
            }

            c = (char)(c ^ mask);

            chars[i] = c;
            i++;
        }

        return new String(chars);
    }
}
