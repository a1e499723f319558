/*
 * Reuses the confounder, framing and variant-key encryption of Md5DesSuite, and overrides only
 * hash() and the reported sizes.
 */
package com.ibm.security.krb5.internal.crypto;

/**
 * Keyed checksum suite for checksum type 4 (DES-MAC): as RSA-MD5-DES, with
 * the DES CBC MAC (zero vector) of confounder and data in place of MD5.
 */
public final class DesMacSuite extends Md5DesSuite {

    public int getChecksumType() {

        return 4;
    }

    public int getChecksumLength() {

        // 8 confounder bytes plus the 8-byte CBC MAC, before encryption.
        return 16;
    }

    byte[] hash(byte[] confAndData, byte[] key) throws KrbCryptoException {

        return DesParity.cbcMac(confAndData, confAndData.length, key, new byte[8]);
    }
}
