/*
 * Static DES routines shared by the checksum suites: parity setting, the string-to-key derivation,
 * the 0xF0 key variant, and a CBC-MAC built on desCbc, which wraps the platform's
 * DES/CBC/NoPadding cipher. stringToKey corrects the folded key, takes a CBC-MAC of the padded
 * input using that key as both key and IV, then corrects the result again.
 */
package com.ibm.security.krb5.internal.crypto;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES key helpers: odd parity, weak key correction and the DES
 * string-to-key of RFC 3961 section 6.2.
 */
public final class DesParity {

    // DES key variant used by the encrypted checksums
    static final int KEY_VARIANT = 0xF0;

    /**
     * Sets the low bit of each of the 8 bytes at offset so that every
     * byte has an odd number of one bits.
     */
    public static void setOddParity(byte[] key, int offset) {
        for (int i = offset; i < offset + 8; i++) {
            int b = key[i] & 0xFE;
            // The low bit becomes 1 when the upper seven bits hold an even count of ones. For
            // example, 0x00 becomes 0x01, while 0x02 keeps 0 because it already has one set bit.
            key[i] = (byte) (b | (~Integer.bitCount(b) & 1));
        }
    }

    /**
     * Creates a DES key from the password followed by the salt: the
     * 7-bit groups of each 8 byte block are folded together (every
     * second block reversed), then the key is made odd parity, kept off
     * the weak keys and used for a DES CBC checksum of the string.
     */
    public static byte[] stringToKey(String passwordPlusSalt) throws KrbCryptoException {
        byte[] str = passwordPlusSalt.getBytes(StandardCharsets.UTF_8);
        // Rounded up to whole blocks of zero-filled bytes: a 10-byte string gives 16.
        byte[] padded = new byte[(str.length + 7) / 8 * 8];
        System.arraycopy(str, 0, padded, 0, str.length);

        long folded = 0;
        for (int i = 0; i < padded.length; i += 8) {
            long bits = 0;
            for (int j = 0; j < 8; j++) {
                // Keeps the low 7 bits of each byte, building a 56-bit value in the low bits of
                // the long.
                bits = (bits << 7) | (padded[i + j] & 0x7F);
            }
            if ((i & 8) != 0) {
                // Runs for the second, fourth and later blocks (i = 8, 24, ...). Reversing all 64
                // bits and shifting by 8 reverses just the 56 used bits.
                bits = Long.reverse(bits) >>> 8;
            }
            folded ^= bits;
        }
        byte[] key = new byte[8];
        for (int j = 0; j < 8; j++) {
            // Byte j takes the j-th 7-bit group from the top, shifted into the upper seven bits,
            // leaving the low bit for setOddParity.
            key[j] = (byte) (folded >>> (49 - 7 * j) << 1);
        }
        correct(key);
        key = cbcMac(padded, padded.length, key, key);
        correct(key);
        return key;
    }

    // odd parity, and a weak or semi-weak key changed in its last byte
    private static void correct(byte[] key) throws KrbCryptoException {
        setOddParity(key, 0);
        try {
            if (DESKeySpec.isWeak(key, 0)) {
                key[7] ^= KEY_VARIANT;
            }
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    /**
     * Returns the key with each byte XORed with 0xF0.
     */
    static byte[] variant(byte[] key) {
        byte[] ret = new byte[key.length];
        for (int i = 0; i < key.length; i++) {
            ret[i] = (byte) (key[i] ^ KEY_VARIANT);
        }
        return ret;
    }

    /**
     * Returns the last block of the DES CBC encryption of the first len
     * bytes of data, padded with zeros to a multiple of 8.
     */
    static byte[] cbcMac(byte[] data, int len, byte[] key, byte[] ivec) throws KrbCryptoException {
        // Always at least one block, so empty input still gives an 8-byte MAC; a length of 9 pads
        // to 16.
        byte[] padded = new byte[Math.max(8, (len + 7) / 8 * 8)];
        System.arraycopy(data, 0, padded, 0, len);
        byte[] cipher = desCbc(padded, key, ivec, Cipher.ENCRYPT_MODE);
        byte[] ret = new byte[8];
        System.arraycopy(cipher, cipher.length - 8, ret, 0, 8);
        return ret;
    }

    /**
     * DES CBC en- or decryption (mode) of whole blocks.
     */
    static byte[] desCbc(byte[] data, byte[] key, byte[] ivec, int mode) throws KrbCryptoException {
        try {
            Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "DES"), new IvParameterSpec(ivec));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }
}
