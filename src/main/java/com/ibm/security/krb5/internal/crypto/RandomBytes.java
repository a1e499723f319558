/*
 * Draws bytes from one SecureRandom shared by all callers.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * Random bytes for confounders.
 */
public final class RandomBytes {

    private static final SecureRandom random = new SecureRandom();

    /**
     * Returns n cryptographically random bytes.
     */
    public static byte[] generate(int n) {
        // n = 0 returns an empty array; a negative n throws NegativeArraySizeException.
        byte[] bytes = new byte[n];
        random.nextBytes(bytes);
        return bytes;
    }
}
