/*
 * Produces and checks encrypted checksums. encrypt prepends a confounder to the hash, then DES CBC
 * encrypts the block under the F0 variant of the key with a zero IV. verify reverses this and
 * recomputes the hash with the recovered confounder. hash() is the step subclasses replace, so
 * getChecksumLength must equal 8 plus the hash length.
 */
package com.ibm.security.krb5.internal.crypto;

import javax.crypto.Cipher;

/**
 * Keyed checksum suite for checksum type 8 (RSA-MD5-DES): a random
 * confounder and the MD5 digest of confounder and data, DES CBC encrypted
 * under the key XORed with F0F0F0F0F0F0F0F0 and a zero vector.
 */
public class Md5DesSuite extends CryptoSuite {

    /**
     * Only ever read as an IV and never written, so one shared zero array serves every call.
     */
    private static final byte[] ZERO_IV = new byte[8];

    public int getConfounderLength() {

        return 8;
    }

    public int getChecksumType() {

        return 8;
    }

    public boolean isKeyed() {

        return true;
    }

    public int getChecksumLength() {

        return 24;
    }

    public int getSeedLength() {

        return 0;
    }

    public int getKeyLength() {

        return 8;
    }

    // the checksum under the confounder, of getChecksumLength() - 8 bytes: the digest of Md5Suite
    byte[] hash(byte[] confAndData, byte[] key) throws KrbCryptoException {

        return new Md5Suite().checksum(confAndData, 0);
    }

    // unkeyed checksum is not supported
    public byte[] checksum(byte[] data, int usage) throws KrbCryptoException {

        throw new KrbCryptoException("checksum type " + getChecksumType() + " needs a key", true);
    }

    public byte[] keyedChecksum(byte[] data, int usage, byte[] key) throws KrbCryptoException {

        return encrypt(data, data.length, key, usage);
    }

    public byte[] encrypt(byte[] plaintext, int len, byte[] key, int usage) throws KrbCryptoException {

        // A new random confounder on each call makes two checksums of the same data differ. That
        // is why verify decrypts rather than recomputing and comparing cipher text.
        byte[] conf = RandomBytes.generate(8);

        byte[] hash = hash(withConfounder(conf, plaintext, len), key);

        byte[] block = new byte[8 + hash.length];

        System.arraycopy(conf, 0, block, 0, 8);

        System.arraycopy(hash, 0, block, 8, hash.length);

        return DesParity.desCbc(block, DesParity.variant(key), ZERO_IV, Cipher.ENCRYPT_MODE);
    }

    public boolean verifyChecksum(byte[] key, int usage, byte[] data, byte[] checksum) throws KrbCryptoException {

        return verify(data, data.length, key, usage, checksum);
    }

    // decrypts the checksum, then recomputes it with its confounder and compares
    public boolean verify(byte[] data, int len, byte[] key, int usage, byte[] checksum) throws KrbCryptoException {

        // A 24-byte checksum decrypts to 8 confounder bytes and 16 hash bytes. The checksum length
        // must be a multiple of 8 for NoPadding.
        byte[] block = DesParity.desCbc(checksum, DesParity.variant(key), ZERO_IV, Cipher.DECRYPT_MODE);

        byte[] conf = new byte[8];

        byte[] received = new byte[block.length - 8];

        System.arraycopy(block, 0, conf, 0, 8);

        System.arraycopy(block, 8, received, 0, received.length);

        return compare(hash(withConfounder(conf, data, len), key), received);
    }

    private static byte[] withConfounder(byte[] conf, byte[] data, int len) {

        byte[] ret = new byte[8 + len];

        System.arraycopy(conf, 0, ret, 0, 8);

        System.arraycopy(data, 0, ret, 8, len);

        return ret;
    }
}
