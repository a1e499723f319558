/*
 * Turns the wrapped manager's thrown verdict into a boolean, passing the chain on unchanged and
 * forwarding getAcceptedIssuers as is.
 */
package com.ibm.net.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * A javax.net.ssl trust manager seen through the legacy API, which names no
 * authentication type: the leaf's key algorithm stands for it.
 */
public final class LegacyX509TrustManagerWrapper implements X509TrustManager {

    private javax.net.ssl.X509TrustManager manager;

    public LegacyX509TrustManagerWrapper(javax.net.ssl.X509TrustManager manager) {
        this.manager = manager;
    }

    public Object getWrappedManager() {
        return manager;
    }

    public boolean isClientTrusted(X509Certificate[] chain) {
        try {
            // chain[0] must exist; its key algorithm, such as "RSA" or "EC", is passed as the auth
            // type.
            manager.checkClientTrusted(chain, chain[0].getPublicKey().getAlgorithm());
            return true;
        } catch (CertificateException e) {
            return false;
        }
    }

    public boolean isServerTrusted(X509Certificate[] chain) {
        try {
            manager.checkServerTrusted(chain, chain[0].getPublicKey().getAlgorithm());
            return true;
        } catch (CertificateException e) {
            return false;
        }
    }

    public X509Certificate[] getAcceptedIssuers() {
        return manager.getAcceptedIssuers();
    }
}
