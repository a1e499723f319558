/*
 * Checks DES string-to-key results against known values, and DesParity.setOddParity on a worked
 * byte array.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ibm.security.krb5.EncryptionKey;

import org.junit.Test;

public class DesParityTest {

    // RFC 3961 A.2
    @Test
    public void desStringToKey() throws Exception {
        // The password and salt give a key of etype 3 whose bytes match the expected value.
        EncryptionKey key = new EncryptionKey("password", "ATHENA.MIT.EDUraeburn");
        assertEquals(3, key.getEType());
        assertArrayEquals(CryptoSuiteTest.hex("cbc22fae235298e3"), key.getBytes());
        // the fan-fold gives the weak key e0e0e0e0f1f1f1f1, corrected before the CBC checksum
        assertArrayEquals(CryptoSuiteTest.hex("984054d0f1a73e31"), DesParity.stringToKey("11119999AAAAAAAA"));
        // The string holds a character outside the Basic Multilingual Plane, written as a
        // surrogate pair, and is converted with etype argument 1 and a null third argument.
        assertArrayEquals(CryptoSuiteTest.hex("4ffb26bab0cd9413"),
                new EncryptionKey("\uD834\uDD1EEXAMPLE.COMpianist", 1, null).getBytes());
    }

    @Test
    public void oddParity() {
        byte[] key = {0x55, 0, 0, 0x01, (byte) 0xFE, 0x02, 0x03, 0x7F, 0x0F, 0x10};
        // Parity is fixed from index 2 on: 0x00 becomes 0x01, 0x03 with two set bits becomes 0x02,
        // 0x0F with four becomes 0x0E, and bytes with an odd count stay. 0x55 at index 0 has four
        // set bits yet stays unchanged because it lies before the offset.
        DesParity.setOddParity(key, 2);
        assertArrayEquals(new byte[] {0x55, 0, 1, 0x01, (byte) 0xFE, 0x02, 0x02, 0x7F, 0x0E, 0x10}, key);
    }
}
