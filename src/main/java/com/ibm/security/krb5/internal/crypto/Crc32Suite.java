/*
 * Computes a bitwise CRC-32 over a byte array and reports the fixed sizes of that checksum. The
 * usage and key arguments never affect the result.
 */
package com.ibm.security.krb5.internal.crypto;

/**
 * Unkeyed checksum suite for checksum type 1: the CRC-32 of RFC 3961
 * (no initial or final complement, 4 bytes, least significant first).
 */
public final class Crc32Suite extends CryptoSuite {

    public int getConfounderLength() {

        return 0;
    }

    public int getChecksumType() {

        return 1;
    }

    public boolean isKeyed() {

        return false;
    }

    public int getChecksumLength() {

        return 4;
    }

    public int getSeedLength() {

        return 0;
    }

    public int getKeyLength() {

        return 0;
    }

    public byte[] checksum(byte[] data, int usage) {

        int crc = 0;

        for (int i = 0; i < data.length; i++) {

            crc ^= data[i] & 0xFF;

            for (int bit = 0; bit < 8; bit++) {

                // The reflected polynomial is XORed in exactly when the bit shifted out was 1.
                // -(crc & 1) is all ones for 1 and zero for 0, so no branch is needed.
                crc = (crc >>> 1) ^ (0xEDB88320 & -(crc & 1));
            }
        }

        // Empty input gives four zero bytes.
        return new byte[]{(byte) crc, (byte) (crc >>> 8), (byte) (crc >>> 16), (byte) (crc >>> 24)};
    }

    // the key is not used
    public byte[] keyedChecksum(byte[] data, int usage, byte[] key) {

        return checksum(data, usage);
    }

    public boolean verifyChecksum(byte[] key, int usage, byte[] data, byte[] checksum) {

        return compare(checksum(data, usage), checksum);
    }
}
