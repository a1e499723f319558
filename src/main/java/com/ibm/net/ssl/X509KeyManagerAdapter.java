/*
 * Forwards to the legacy manager, dropping the socket the newer API passes and trying several key
 * types one at a time. getLegacyManager returns the wrapped object.
 */
package com.ibm.net.ssl;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A legacy key manager seen through the javax.net.ssl API.
 */
public final class X509KeyManagerAdapter implements javax.net.ssl.X509KeyManager {

    private X509KeyManager manager;

    public X509KeyManagerAdapter(X509KeyManager manager) {
        this.manager = manager;
    }

    public Object getLegacyManager() {
        return manager;
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return manager.getClientAliases(keyType, issuers);
    }

    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
        // Key types are tried in order and the first non-null alias wins: for {"EC", "RSA"} with
        // only an RSA key, the EC call gives null and the RSA alias is returned. Null or empty
        // keyTypes give null.
        for (int i = 0; keyTypes != null && i < keyTypes.length; i++) {
            String alias = manager.chooseClientAlias(keyTypes[i], issuers);
            if (alias != null)
                return alias;
        }
        return null;
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return manager.getServerAliases(keyType, issuers);
    }

    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        // The socket is not used.
        return manager.chooseServerAlias(keyType, issuers);
    }

    public X509Certificate[] getCertificateChain(String alias) {
        return manager.getCertificateChain(alias);
    }

    public PrivateKey getPrivateKey(String alias) {
        return manager.getPrivateKey(alias);
    }
}
