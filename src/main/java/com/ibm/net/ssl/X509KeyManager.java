/*
 * Each method takes one key type, and the alias a choose method returns is what
 * getCertificateChain and getPrivateKey are then asked for. X509KeyManagerAdapter lets a
 * javax.net.ssl caller use it.
 */
package com.ibm.net.ssl;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Legacy key manager API: chooses the key and certificate chain for one key type.
 */
public interface X509KeyManager {

    String[] getClientAliases(String keyType, Principal[] issuers);

    String chooseClientAlias(String keyType, Principal[] issuers);

    String[] getServerAliases(String keyType, Principal[] issuers);

    String chooseServerAlias(String keyType, Principal[] issuers);

    X509Certificate[] getCertificateChain(String alias);

    PrivateKey getPrivateKey(String alias);
}
