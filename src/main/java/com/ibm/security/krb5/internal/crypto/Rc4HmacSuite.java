/*
 * Keyed suite for type -138. It keeps one Mac, obtained in the constructor and reused on every
 * call, so calls on the same instance share it. encrypt first HMACs a fixed array under the
 * caller's key to get a second key. It then prefixes the usage bytes to the first len bytes of
 * data, digests that, and HMACs the digest under the second key. verify recomputes and compares.
 * checksum, keyedChecksum and verifyChecksum always throw.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.ErrorMessages;

import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keyed checksum suite for checksum type -138.
 */
public final class Rc4HmacSuite extends CryptoSuite {

    /**
     * Re-initialised twice inside each encrypt. init discards any earlier key and state, so the
     * two HMAC steps do not mix.
     */
    private Mac mac;

    private static HexDumpEncoder hexEncoder;

    private static boolean debug = Boolean.getBoolean(decode2(""));

    static {

        if (debug) {

            hexEncoder = new HexDumpEncoder();
        }
    }

    /**
     * If the Mac algorithm is unavailable this throws, and forChecksumType turns that into
     * KdcErrException(15).
     */
    public Rc4HmacSuite() throws KrbCryptoException {

        try {

            mac = Mac.getInstance(decode2(""));

        } catch (Exception e) {

            throw new KrbCryptoException(decode2(""),
                    new String[]{e.toString()});
        }
    }

    public int getConfounderLength() {

        return 0;
    }

    public int getChecksumType() {

        return -138;
    }

    public boolean isKeyed() {

        return true;
    }

    public int getChecksumLength() {

        // The checksum length follows the Mac's output size, so it always matches the length of
        // what encrypt returns.
        return mac.getMacLength();
    }

    public int getSeedLength() {

        return 23;
    }

    public int getKeyLength() {

        return 0;
    }

    // unkeyed checksum is not supported
    public byte[] checksum(byte[] plaintext, int usage)
            throws KrbCryptoException {

        throw new KrbCryptoException(decode2(""), new String[]{
                decode2(""), decode2("")});
    }

    // not supported
    public byte[] keyedChecksum(byte[] data, int usage, byte[] key)
            throws KrbCryptoException {

        throw new KrbCryptoException(decode2(""), new String[]{
                decode2(""), decode2("")});
    }

    /**
     * Without the bypass flag, plaintext must be non-null and hold at least len bytes, and key
     * must be non-null. Only the first len bytes of plaintext are covered by the result. Any
     * exception in the crypto steps is rewrapped as a KrbCryptoException.
     */
    public byte[] encrypt(byte[] plaintext, int len, byte[] key, int usage)
            throws KrbCryptoException {

        boolean bypass = KrbCryptoException.bypass;

        byte[] checked = plaintext;
    
        if (!bypass && plaintext == null) {
    
            ErrorMessages.invalidArgument(decode2(""));
        }
    
        if (!bypass) {
    
            if (plaintext.length < len) {
    
                ErrorMessages.invalidArgument(decode2(""), new Integer[]{});
            }
    
            // Pointing checked at key lets the shared null test below check key when bypass is
            // off. It checks plaintext when bypass is on.
            checked = key;
        }
    
        if (checked == null) {
    
            ErrorMessages.invalidArgument(decode2(""));
        }

        // with the bypass flag set the debug flag stands in for the usage
        int usageValue = debug ? 1 : 0;
    
        if (!bypass) {
    
            if (debug) {
    
                logString(decode2("") + len + decode2(""));
                logBytes(plaintext);
                logBytes(key);
            }

            // The caller's usage number is what gets encoded into the prefix bytes.
            usageValue = usage;
        }
    
        try {
    
            byte[] conf = HmacCipherEncryption.intToLittleEndian(usageValue);
    
            if (!bypass) {
    
                if (debug) {
    
                    logString(decode2("") + usage);
                    logBytes(conf);
                }
            }
    
            else {
    
                logBytes(conf);
            }
    
            SecretKeySpec tmpKey;
    
            // HMAC of a fixed value under the key gives the key for the final HMAC
            tmpKey = new SecretKeySpec(key, decode2(""));
            mac.init(tmpKey);
    
            // This HMAC under the caller's key produces the key for the final HMAC step.
            byte[] hmacKey = mac.doFinal(HmacCipherEncryption.EMPTY_BYTES);
    
            byte[] plaintextWithConf = null;
    
            // The buffer is prefix length plus len. For example, a 4-byte prefix and len 10 give
            // 14 bytes. If plaintext has fewer than len bytes, the copy throws and the catch below
            // rewraps it.
            byte[] confPlus = new byte[conf.length + len];
    
            System.arraycopy(conf, 0, confPlus, 0, conf.length);
    
            System.arraycopy(plaintext, 0, confPlus, conf.length, len);
    
            plaintextWithConf = confPlus;
    
            if (!bypass) {
    
                if (debug) {
    
                    logString(decode2(""));
                    logBytes(plaintextWithConf);
                }
            }
    
            else {
    
                logBytes(plaintextWithConf);
            }
    
            // digest of the usage bytes followed by the data
            MessageDigest md = MessageDigest.getInstance(decode2(""));
    
            // The digest covers the usage prefix plus the data. A different usage number therefore
            // changes the final checksum for the same data.
            byte[] checksumT = md.digest(plaintextWithConf);
    
            if (!bypass) {
    
                if (debug) {
    
                    logString(decode2(""));
                    logBytes(checksumT);
                }

                // form hash with key 'hmacKey' and data 'checksumT'
                tmpKey = new SecretKeySpec(hmacKey, decode2(""));
    
                mac.init(tmpKey);
            }
    
            // The result's length equals getChecksumLength because it comes from the same Mac.
            byte[] result = mac.doFinal(checksumT);
    
            if (!bypass) {
    
                if (debug) {
    
                    logString(decode2(""));
                    logBytes(result);
                }
            }
    
            else {
    
                logBytes(result);
            }
    
            return result;
    
        } catch (Exception e) {
    
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    // recomputes the checksum and compares it
    public boolean verify(byte[] ciphertext, int len, byte[] key,
            int keyUsage, byte[] checksum) throws KrbCryptoException {

        // The ciphertext parameter is the data being checked. The checksum is recomputed over its
        // first len bytes, then compared with MessageDigest.isEqual.
        byte[] encrypted = encrypt(ciphertext, len, key, keyUsage);

        return MessageDigest.isEqual(encrypted, checksum);
    }

    // not supported
    public boolean verifyChecksum(byte[] key, int usage,
            byte[] data, byte[] checksum) throws KrbCryptoException {

        throw new KrbCryptoException(decode2(""), new String[]{
                decode2(""), decode2("")});
    }

    /**
     * Prints only when debug is on and flushes at once, so trace lines appear in call order.
     */
    static void logString(String message) {

        if (!debug) {

            return;
        }

        System.out.println(decode2("") + message);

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

        System.out.println(decode2("") + encoded);

        System.out.flush();
    }

    // XORs each character with a repeating five-value key
    private static String decode2(String encoded) {

        // Masks cycle by index mod 5. For example, index 5 wraps back to mask 124.
        char[] chars = encoded.toCharArray();
        int i = 0;

        while (i < chars.length) {

            char c = chars[i];
            int mask = 0;

            switch (i % 5) {

            case 0:

                mask = 124;
                break;

            case 1:

                mask = 50;
                break;

            case 2:

                mask = 25;
                break;

            case 3:

                mask = 23;
                break;

            default:

                mask = 55;
                break;
            }

            c = (char)(c ^ mask);

            chars[i] = c;
            i++;
        }

        return new String(chars);
    }
}
