/*
 * Holds the provider object as given; KeyManager declares no methods, so this field is all the
 * class adds.
 */
package com.ibm.jsse;

import javax.net.ssl.KeyManager;

/**
 * A KeyManager that carries a key provider of the engine itself, registered as it is.
 */
final class ProxyKeyManager implements KeyManager {

    Object provider;

    ProxyKeyManager(Object provider) {
        this.provider = provider;
    }
}
