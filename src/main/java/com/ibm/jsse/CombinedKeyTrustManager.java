/*
 * Only holds the three values given to the constructor, without checks; its package-private fields
 * are read and set directly, so null managers pass through as given.
 */
package com.ibm.jsse;

import java.security.SecureRandom;

import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * A JSSE key manager and/or trust manager (either may be null) with the context's
 * random source, registered with the engine as one key/trust provider.
 */
final class CombinedKeyTrustManager {

    X509KeyManager keyManager;

    X509TrustManager trustManager;

    SecureRandom random;

    CombinedKeyTrustManager(X509KeyManager keyManager, X509TrustManager trustManager,
            SecureRandom random) {
        this.keyManager = keyManager;
        this.trustManager = trustManager;
        this.random = random;
    }
}
