/*
 * Supplies checksum type 5 only in keyed form. keyedChecksum and verifyChecksum both go through
 * encrypt, which runs DesParity.cbcMac with the same 8-byte key as key and IV, and usage is
 * ignored. With no confounder the result is deterministic, so verification just recomputes and
 * compares.
 */
package com.ibm.security.krb5.internal.crypto;

/**
 * Keyed checksum suite for checksum type 5 (DES-MAC-K): the last block
 * of the DES CBC encryption of the zero padded data, with the key as
 * initialization vector.
 */
public final class DesMacKSuite extends CryptoSuite {

    public int getConfounderLength() {

        return 0;
    }

    public int getChecksumType() {

        return 5;
    }

    public boolean isKeyed() {

        return true;
    }

    public int getChecksumLength() {

        return 8;
    }

    public int getSeedLength() {

        return 0;
    }

    public int getKeyLength() {

        return 8;
    }

    // unkeyed checksum is not supported
    public byte[] checksum(byte[] data, int usage) throws KrbCryptoException {

        throw new KrbCryptoException("checksum type 5 needs a key", true);
    }

    public byte[] keyedChecksum(byte[] data, int usage, byte[] key) throws KrbCryptoException {

        return encrypt(data, data.length, key, usage);
    }

    public byte[] encrypt(byte[] plaintext, int len, byte[] key, int usage) throws KrbCryptoException {

        // For 20 bytes of data, cbcMac pads to 24 and returns the last 8 cipher bytes, matching
        // getChecksumLength(). The key must be 8 bytes because it also serves as the IV.
        return DesParity.cbcMac(plaintext, len, key, key);
    }

    public boolean verifyChecksum(byte[] key, int usage, byte[] data, byte[] checksum) throws KrbCryptoException {

        return verify(data, data.length, key, usage, checksum);
    }

    // recomputes the checksum and compares it
    public boolean verify(byte[] data, int len, byte[] key, int usage, byte[] checksum) throws KrbCryptoException {

        return compare(encrypt(data, len, key, usage), checksum);
    }
}
