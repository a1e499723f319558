/*
 * Unkeyed suite for type 7. checksum digests the whole input with a MessageDigest whose algorithm
 * name comes from decode, and reports a 16-byte length with no key, seed or confounder. It does
 * not override the inherited encrypt and verify, so those throw.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.MessageDigest;

/**
 * Unkeyed digest checksum suite for checksum type 7.
 */
public final class Md5Suite extends CryptoSuite {

    public int getConfounderLength() {

        return 0;
    }

    public int getChecksumType() {

        return 7;
    }

    public boolean isKeyed() {

        return false;
    }

    public int getChecksumLength() {

        return 16;
    }

    public int getSeedLength() {

        return 0;
    }

    public int getKeyLength() {

        return 0;
    }

    public byte[] checksum(byte[] plaintext, int usage)
            throws KrbCryptoException {

        MessageDigest md;

        // A digest-lookup failure becomes a KrbCryptoException that carries the provider's message
        // as its parameter.
        try {

            // A new digest object is fetched on every call, so separate calls share no digest
            // state.
            md = MessageDigest.getInstance(decode(""));

        } catch (Exception e) {

            throw new KrbCryptoException(decode(""), new String[]{e.getMessage()});
        }

        try {

            // A null plaintext makes update throw, and the catch below rewraps that as a
            // KrbCryptoException.
            md.update(plaintext);

            return md.digest();
        } catch (Exception e) {

            throw new KrbCryptoException(e.getMessage(), true);
        }
    }

    // checksum verify
    public boolean verifyChecksum(byte[] key, int usage,
            byte[] data, byte[] checksum) throws KrbCryptoException {

        return false;
    }

    public byte[] keyedChecksum(byte[] data, int usage, byte[] key)
            throws KrbCryptoException {

        return null;
    }

    // XORs each character with a repeating five-value key
    private static String decode(String encoded) {

        // Masks cycle by index mod 5. For example, index 3 uses mask 29.
        char[] chars = encoded.toCharArray();
        int i = 0;

        while (i < chars.length) {

            char c = chars[i];
            int mask = 0;

            switch (i % 5) {

            case 0:

                mask = 5;
                break;

            case 1:

                mask = 114;
                break;

            case 2:

                mask = 73;
                break;

            case 3:

                mask = 29;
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
