/*
 * Draws request nonces from one shared SecureRandom.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * Nonces of KDC requests.
 */
public final class Nonce {

    private static final SecureRandom random = new SecureRandom();

    /**
     * Returns a random non-negative 32-bit nonce (a UInt32 in the request).
     */
    public static int value() {
        // Clearing the sign bit keeps the value in 0 to 2^31 - 1.
        return random.nextInt() & 0x7FFFFFFF;
    }
}
