/*
 * Maps an encryption type to a fresh engine and gives the defaults every engine shares. Only the
 * sizes and the usage-based encrypt and decrypt are required; every other form throws unless a
 * subclass overrides it. The frame offsets follow from the sizes: the checksum sits right after
 * one block of confounder, and the data follows the checksum. extractPlainText and checksumMatches
 * both read the decrypted array at these offsets.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.internal.KdcErrException;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.security.MessageDigest;

/**
 * Base of the encryption engines, one per encryption type. An engine
 * decrypts in place or keeps the plain text; extractPlainText returns it.
 * The forms an engine does not implement are refused with a
 * KrbCryptoException.
 */
public abstract class KrbCryptoBase {

    /**
     * Returns a new engine for the encryption type.
     *
     * @exception KdcErrException (ETYPE_NOSUPP) for an unsupported type
     */
    public static KrbCryptoBase getInstance(int etype) throws KdcErrException {
        // Each call returns a new engine, so engines are never shared between callers.
        switch (etype) {
        case EncryptedData.ETYPE_DES_CBC_CRC:
            return new Crc32Checksum();
        case EncryptedData.ETYPE_DES_CBC_MD5:
            return new DigestChecksum();
        case EncryptedData.ETYPE_DES3_CBC_SHA1:
            return new Des3Crypto();
        case EncryptedData.KERB_ETYPE_RC4_HMAC:
            return new HmacCipherEncryption();
        case EncryptedData.KERB_ETYPE_RC4_HMAC_EXP:
            return new KeyedChecksum();
        default:
            throw new KdcErrException(14);
        }
    }

    public abstract int getBlockSize();

    public abstract int getConfounderSize();

    public abstract int getChecksumSize();

    public abstract int getKeySize();

    public abstract byte[] encrypt(byte[] plain, byte[] key, int usage) throws KrbCryptoException;

    public abstract void decrypt(byte[] cipher, byte[] key, int usage)
        throws KrbApErrException, KrbCryptoException;

    public byte[] encrypt(byte[] plain, byte[] key) throws KrbCryptoException {
        throw notSupported();
    }

    public byte[] encrypt(byte[] plain, byte[] key, byte[] ivec, int usage) throws KrbCryptoException {
        throw notSupported();
    }

    public byte[] encryptWithDynamicKey(byte[] dynamicKey, byte[] key, byte[] plain)
        throws KrbCryptoException {
        throw notSupported();
    }

    public void decrypt(byte[] cipher, byte[] key) throws KrbApErrException, KrbCryptoException {
        throw notSupported();
    }

    public void decrypt(byte[] cipher, byte[] key, byte[] usage) throws KrbApErrException, KrbCryptoException {
        throw notSupported();
    }

    public byte[] computeChecksum(byte[] data, int length) throws KrbCryptoException {
        throw notSupported();
    }

    /**
     * Returns the data of a cipher text decrypted in place: the frame is
     * confounder (one block), checksum, data.
     */
    public byte[] extractPlainText(byte[] cipher) {
        // With an 8-byte block and a 4-byte checksum, the data starts at 12, so a 32-byte frame
        // yields 20 bytes. The array must already hold decrypted bytes.
        byte[] plain = new byte[cipher.length - getDataOffset()];
        System.arraycopy(cipher, getDataOffset(), plain, 0, plain.length);
        return plain;
    }

    protected int getChecksumOffset() {
        return getBlockSize();
    }

    protected int getDataOffset() {
        return getBlockSize() + getChecksumSize();
    }

    /**
     * Checks the checksum of a decrypted frame, computed with the
     * checksum field zeroed.
     */
    protected boolean checksumMatches(byte[] decrypted) throws KrbCryptoException {
        // The checksum is computed over a copy whose checksum field is zeroed, leaving the
        // caller's array untouched. computeChecksum must be overridden, or this throws.
        byte[] frame = decrypted.clone();
        byte[] received = new byte[getChecksumSize()];
        System.arraycopy(decrypted, getChecksumOffset(), received, 0, received.length);
        System.arraycopy(new byte[received.length], 0, frame, getChecksumOffset(), received.length);
        // MessageDigest.isEqual takes time that does not depend on where the bytes differ.
        return MessageDigest.isEqual(received, computeChecksum(frame, frame.length));
    }

    private KrbCryptoException notSupported() {
        return new KrbCryptoException(getClass().getName() + ": operation not supported", true);
    }
}
