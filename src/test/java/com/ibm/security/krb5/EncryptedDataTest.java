/*
 * Tests how EncryptedData encodes to DER and parses it back, including the tagged optional form.
 * It then pins how the encryption engines fail: for each key type tried, encryption, decryption
 * and string-to-key end in KrbCryptoException, while etype 17 ends in KdcErrException. It also
 * checks that checksum verification with a key fails the way decryption does, and that
 * HmacCipherEncryption.isOdd handles negative numbers.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.krb5.internal.KdcErrException;
import com.ibm.security.krb5.internal.crypto.Crc32Checksum;
import com.ibm.security.krb5.internal.crypto.HmacCipherEncryption;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import org.junit.Test;

public class EncryptedDataTest {

    @Test
    public void derRoundTrip() throws Exception {
        // Key type 23, key version 5 and three cipher bytes must all survive encoding and parsing.
        EncryptedData data = new EncryptedData(23, Integer.valueOf(5), new byte[] {1, 2, 3});
        byte[] der = data.asn1Encode();
        EncryptedData parsed = new EncryptedData(new DerValue(der));
        assertEquals(23, parsed.getEType());
        assertEquals(Integer.valueOf(5), parsed.getKeyVersionNumber());
        assertArrayEquals(new byte[] {1, 2, 3}, parsed.getBytes());

        DerOutputStream out = new DerOutputStream();
        // Wraps the encoding in context tag [3] so that parse can be tried first with the wrong
        // tag number and then with the right one.
        out.write(DerValue.createTag((byte) 0x80, true, (byte) 3), new EncryptedData(16, null, new byte[0]).asn1Encode());
        DerInputStream in = new DerInputStream(out.toByteArray());
        // Expecting optional tag [2] but meeting [3], parse returns null and leaves the stream in
        // place, which is why the next call can read the same field.
        assertNull(EncryptedData.parse(in, (byte) 2, true));
        parsed = EncryptedData.parse(in, (byte) 3, false);
        assertEquals(16, parsed.getEType());
        // A null key version is left out of the encoding and comes back null.
        assertNull(parsed.getKeyVersionNumber());

        // der[0] is the SEQUENCE tag and der[1] its one-byte length, so der[2] is the tag of the
        // first field, the etype. Retagging it [2] makes the constructor throw Asn1Exception with
        // code 906.
        der[2] = (byte) 0xA2; // etype field tagged [2]
        try {
            new EncryptedData(new DerValue(der));
            fail();
        } catch (Asn1Exception e) {
            assertEquals(906, e.returnCode());
        }
    }

    // engines ask the JCE by hidden names: their own KrbCryptoException, so callers try the next key
    @Test
    public void hiddenAlgorithmNamesStopWithKrbCryptoException() throws Exception {
        // Key types and key lengths pair up by index: 3 with 8 bytes, 16 with 24, and 23 and 24
        // with 16.
        int[] etypes = {3, 16, 23, 24};
        int[] lengths = {8, 24, 16, 16};
        for (int i = 0; i < etypes.length; i++) {
            EncryptionKey key = new EncryptionKey(new byte[lengths[i]], etypes[i], null);
            try {
                // Encrypts eight zero bytes with usage 2. Only KrbCryptoException is caught, so
                // any other exception errors the test.
                new EncryptedData(key, new byte[8], 2);
                fail("encrypt " + etypes[i]);
            } catch (KrbCryptoException e) {
            }
            try {
                new EncryptedData(etypes[i], null, new byte[48]).decrypt(key, 2);
                fail("decrypt " + etypes[i]);
            } catch (KrbCryptoException e) {
            }
        }
        for (int etype : new int[] {16, 23}) {
            try {
                // String-to-key from a password-and-salt string for key types 16 and 23 also ends
                // in KrbCryptoException, raised while the EncryptionKey is being built.
                new EncryptionKey("passwordATHENA.MIT.EDUraeburn", etype, null);
                fail("string-to-key " + etype);
            } catch (KrbCryptoException e) {
            }
        }
        // des-cbc-crc computes its CRC-32, then stops at the DES engine's cipher name
        try {
            // For key type 1 the test accepts only a stop whose top frame is
            // CipherEncryption.cipherCrypt.
            new EncryptedData(new EncryptionKey("secretSECURITY.TESTuser", 1, null), new byte[8], 2);
            fail();
        } catch (KrbCryptoException e) {
            StackTraceElement top = e.getStackTrace()[0];
            assertEquals("CipherEncryption.cipherCrypt", top.getClassName().substring(top.getClassName().lastIndexOf('.') + 1)
                    + "." + top.getMethodName());
        }
        try {
            // Etype 17 takes another path: a KdcErrException with return code 14 instead of a
            // KrbCryptoException.
            new EncryptedData(new EncryptionKey(new byte[16], 17, null), new byte[8], 2);
            fail();
        } catch (KdcErrException e) {
            assertEquals(14, e.returnCode());
        }
    }

    // verifying a DES frame decrypts and checks it, so it stops where decrypt does
    @Test
    public void verifyWithKeyDecrypts() throws Exception {
        try {
            // 24 zero bytes verified with an 8-byte key end in the same KrbCryptoException as a
            // decrypt.
            new Crc32Checksum().verifyWithKey(new byte[24], new byte[8], null);
            fail();
        } catch (KrbCryptoException e) {
        }
    }

    @Test
    public void isOdd() {
        assertTrue(HmacCipherEncryption.isOdd(3));
        // -3 counts as odd, so the result holds for negative input, where n % 2 is -1 rather than
        // 1.
        assertTrue(HmacCipherEncryption.isOdd(-3));
        assertFalse(HmacCipherEncryption.isOdd(2));
    }
}
