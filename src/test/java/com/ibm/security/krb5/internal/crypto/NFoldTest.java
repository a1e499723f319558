/*
 * Checks NFold.nFold against two fixed vectors, folding the bytes of a six- and an eight-character
 * string to 8 and 21 bytes, and checks that ChecksumSelfTest.main throws IllegalArgumentException.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class NFoldTest {

    // RFC 3961 A.1
    @Test
    public void nFoldVectors() {
        assertArrayEquals(CryptoSuiteTest.hex("be072631276b1955"), new NFold("012345".getBytes()).nFold(8));
        assertArrayEquals(CryptoSuiteTest.hex("59e4a8ca7c0385c3c37b3f6d2000247cb6e6bd5b3e"),
                new NFold("password".getBytes()).nFold(21));
    }

    // the self-test's expected values and sizes are empty, so its own length check refuses them
    @Test(expected = IllegalArgumentException.class)
    public void selfTestStopsAtItsLengthCheck() throws Exception {
        ChecksumSelfTest.main(new String[0]);
    }
}
