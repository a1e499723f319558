/*
 * Forwards each call to the wrapped manager, supplying what the newer methods need but the legacy
 * ones lack. getWrappedManager returns the object given to the constructor, and
 * X509KeyManagerAdapter wraps in the opposite direction.
 */
package com.ibm.net.ssl;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A javax.net.ssl key manager seen through the legacy API.
 */
public final class LegacyX509KeyManagerWrapper implements X509KeyManager {

    private javax.net.ssl.X509KeyManager manager;

    public LegacyX509KeyManagerWrapper(javax.net.ssl.X509KeyManager manager) {
        this.manager = manager;
    }

    public Object getWrappedManager() {
        return manager;
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return manager.getClientAliases(keyType, issuers);
    }

    public String chooseClientAlias(String keyType, Principal[] issuers) {
        // The single key type goes in a one-element array, and the socket is null because the
        // legacy call has none.
        return manager.chooseClientAlias(new String[] { keyType }, issuers, null);
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return manager.getServerAliases(keyType, issuers);
    }

    public String chooseServerAlias(String keyType, Principal[] issuers) {
        // The socket is null, as in chooseClientAlias.
        return manager.chooseServerAlias(keyType, issuers, null);
    }

    public X509Certificate[] getCertificateChain(String alias) {
        return manager.getCertificateChain(alias);
    }

    public PrivateKey getPrivateKey(String alias) {
        return manager.getPrivateKey(alias);
    }
}
