/*
 * Keyed checksum suite for type 12 that computes checksums only through encrypt and verify.
 * encrypt builds a five-byte constant from the usage number ending in 0x99, derives a key from the
 * caller's key with Des3Crypto.deriveKey, and returns Des3Crypto.hmacSha1 of the data under that
 * derived key. verify recomputes the value and compares it. checksum, keyedChecksum and
 * verifyChecksum always throw. A system-property debug flag turns on hex dumps to standard output.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.ErrorMessages;

import java.security.MessageDigest;

/**
 * Keyed checksum suite for checksum type 12.
 */
public final class Des3Suite extends CryptoSuite {

    /**
     * Created only in the static block when debug is true. logBytes returns early when debug is
     * false, so it never touches this field while it is null.
     */
    private static HexDumpEncoder hexEncoder;

    /**
     * Read once at class load. Changing the property later has no effect on this class.
     */
    private static boolean debug = Boolean.getBoolean(decode3(""));

    static {

        if (debug) {

            hexEncoder = new HexDumpEncoder();
        }
    }

    public int getConfounderLength() {

        return 0;
    }

    public int getChecksumType() {

        return 12;
    }

    public boolean isKeyed() {

        return true;
    }

    public int getChecksumLength() {

        return 20;
    }

    public int getSeedLength() {

        return 16;
    }

    public int getKeyLength() {

        return 24;
    }

    // unkeyed checksum is not supported
    public final byte[] checksum(byte[] data, int usage)
            throws KrbCryptoException {

        throw new KrbCryptoException(decode3(""), new String[]{
                decode3(""), decode3("")});
    }

    // not supported
    public final byte[] keyedChecksum(byte[] data, int usage, byte[] key)
            throws KrbCryptoException {

        throw new KrbCryptoException(decode3(""), new String[]{
                decode3(""), decode3("")});
    }

    /**
     * Without the bypass flag, plaintext must be non-null and hold at least len bytes, and key
     * must be non-null. These checks report through ErrorMessages.invalidArgument. Any exception
     * from derivation or hashing is rewrapped as a KrbCryptoException.
     */
    public final byte[] encrypt(byte[] plaintext, int len, byte[] key, int usage)
            throws KrbCryptoException {

        boolean bypass = KrbCryptoException.bypass;

        byte[] checked = plaintext;
    
        if (!bypass && plaintext == null) {
    
            ErrorMessages.invalidArgument(decode3(""));
        }
    
        if (!bypass) {
    
            if (plaintext.length < len) {
    
                ErrorMessages.invalidArgument(decode3(""), new Integer[]{});
            }
    
            // Pointing checked at key lets the shared null test below check key when bypass is
            // off. It checks plaintext when bypass is on.
            checked = key;
        }
    
        if (checked == null) {
    
            ErrorMessages.invalidArgument(decode3(""));
        }

        // with the bypass flag set the debug flag stands in for the size
        int size = debug ? 1 : 0;
    
        if (!bypass) {
    
            if (debug) {
    
                logString(decode3("") + usage);
                logBytes(plaintext);
                logBytes(key);
            }

            // The constant needs five bytes: the usage number written at the front and the marker
            // byte at index 4.
            size = 5;
        }
    
        try {
    
            byte[] constant = new byte[size];
    
            // The usage number goes into the derivation constant, so the derived key is tied to
            // the caller's usage value.
            Des3Crypto.writeIntBigEndian(usage, constant);
    
            // last octet of the derivation constant
            constant[4] = (byte) 0x99;
    
            // The derived key, not the caller's key, is the one used for the HMAC.
            byte[] derivedKey = Des3Crypto.deriveKey(key, constant);
    
            byte[] encrypted = Des3Crypto.hmacSha1(plaintext, derivedKey);
    
            if (!bypass) {
    
                if (debug) {
    
                    logString(decode3(""));
                    logBytes(encrypted);
                }
            }
    
            else {
    
                logBytes(encrypted);
            }
    
            return encrypted;
    
        } catch (Exception e) {
    
            // The detail flag true and the exception's toString become the new exception's message
            // arguments.
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    // recomputes the checksum and compares it
    public final boolean verify(byte[] ciphertext, int len, byte[] key,
            int keyUsage, byte[] checksum) throws KrbCryptoException {

        // The ciphertext parameter is the data being checked. The checksum is recomputed over it
        // and compared with MessageDigest.isEqual, so a supplied checksum of a different length
        // gives false.
        byte[] encrypted = encrypt(ciphertext, len, key, keyUsage);

        return MessageDigest.isEqual(encrypted, checksum);
    }

    // not supported
    public final boolean verifyChecksum(byte[] key, int usage,
            byte[] data, byte[] checksum) throws KrbCryptoException {

        throw new KrbCryptoException(decode3(""), new String[]{
                decode3(""), decode3("")});
    }

    /**
     * Prints only when debug is on and flushes at once, so trace lines appear in call order.
     */
    static void logString(String message) {

        if (!debug) {

            return;
        }

        System.out.println(decode3("") + message);

        System.out.flush();
    }

    /**
     * Hex-dumps the array through hexEncoder, which exists only when debug is on.
     */
    static void logBytes(byte[] data) {

        if (!debug) {

            return;
        }

        String encoded = hexEncoder.encodeBuffer(data);

        System.out.println(decode3("") + encoded);

        System.out.flush();
    }

    // XORs each character with a repeating five-value key
    private static String decode3(String encoded) {

        // Same scheme as the other decoders, with this class's own masks. For example, index 2
        // uses mask 66.
        char[] chars = encoded.toCharArray();
        int i = 0;

        while (i < chars.length) {

            char c = chars[i];
            int mask = 0;

            switch (i % 5) {

            case 0:

                mask = 41;
                break;

            case 1:

                mask = 65;
                break;

            case 2:

                mask = 66;
                break;

            case 3:

                mask = 28;
                break;

            default:

                mask = 89;
                break;
            }

            c = (char)(c ^ mask);

            chars[i] = c;
            i++;
        }

        return new String(chars);
    }
}
