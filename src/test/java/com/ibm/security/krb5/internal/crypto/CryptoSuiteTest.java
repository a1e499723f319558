/*
 * Checks checksum suites chosen by type number: the unkeyed type 1 against a known value, and
 * keyed types 4 and 5 for length and for rejecting a changed message or key. It also checks the
 * types that stop inside their suite or have no suite at all.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.KdcErrException;

import java.util.HexFormat;

import org.junit.Test;

public class CryptoSuiteTest {

    /**
     * Parses a hex string with java.util.HexFormat; DesParityTest uses it too.
     */
    static byte[] hex(String s) {
        return HexFormat.of().parseHex(s);
    }

    private static final byte[] MSG = "test0123456789".getBytes();

    @Test
    public void crc32Vectors() throws Exception {
        CryptoSuite crc = CryptoSuite.forChecksumType(1);
        // Type 1 takes no key, so the key passed is null.
        Checksum sum = new Checksum(1, MSG, null, 0);
        assertArrayEquals(hex("d6883eb8"), sum.getBytes());
        assertTrue(crc.verifyChecksum(null, 0, MSG, sum.getBytes()));
        // Changing only the last character of the message makes verification fail.
        assertFalse(crc.verifyChecksum(null, 0, "test0123456788".getBytes(), sum.getBytes()));
    }

    @Test
    public void keyedDesChecksumsVerifyAndRejectTampering() throws Exception {
        EncryptionKey key = new EncryptionKey(hex("cbc22fae235298e3"), 3, null);
        byte[] other = hex("984054d0f1a73e31");
        for (int type : new int[] {4, 5}) {
            CryptoSuite suite = CryptoSuite.forChecksumType(type);
            // The Checksum is computed with key. suite.verify then checks it against the message
            // bytes and length, using the raw key bytes.
            byte[] sum = new Checksum(type, MSG, key, 0).getBytes();
            assertEquals(suite.getChecksumLength(), sum.length);
            assertTrue(suite.verify(MSG, MSG.length, key.getBytes(), 0, sum));
            assertFalse(suite.verify("test0123456788".getBytes(), MSG.length, key.getBytes(), 0, sum));
            // A checksum made with key does not verify under other.
            assertFalse(suite.verify(MSG, MSG.length, other, 0, sum));
        }
    }

    // the existing suites ask the JCE by hidden names and stop there; type 8 digests through Md5Suite
    @Test
    public void hiddenNameSuitesStop() throws Exception {
        for (int type : new int[] {7, 8, 12}) {
            try {
                new Checksum(type, MSG, new EncryptionKey(new byte[24], 16, null), 23);
                fail("type " + type);
            } catch (KrbCryptoException e) {
                // Md5Suite.java:51, Des3Suite.java:144
            }
        }
        // Types -138 and 2 have no suite and are refused with a KdcErrException of return code 15.
        for (int type : new int[] {-138, 2}) {
            try {
                CryptoSuite.forChecksumType(type);
                fail("type " + type);
            } catch (KdcErrException e) {
                assertEquals(15, e.returnCode());
            }
        }
    }
}
