/*
 * Turns each legacy false into a CertificateException with a fixed message, and forwards
 * getAcceptedIssuers.
 */
package com.ibm.net.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * A legacy trust manager seen through the javax.net.ssl API.
 */
public final class X509TrustManagerAdapter implements javax.net.ssl.X509TrustManager {

    private X509TrustManager manager;

    public X509TrustManagerAdapter(X509TrustManager manager) {
        this.manager = manager;
    }

    public Object getLegacyManager() {
        return manager;
    }

    /**
     * authType is ignored, so every auth type gets the same verdict for a given chain.
     */
    public void checkClientTrusted(X509Certificate[] chain, String authType)
    throws CertificateException {
        if (!manager.isClientTrusted(chain))
            throw new CertificateException("client certificate chain not trusted");
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType)
    throws CertificateException {
        // Nothing is thrown when the legacy manager returns true.
        if (!manager.isServerTrusted(chain))
            throw new CertificateException("server certificate chain not trusted");
    }

    public X509Certificate[] getAcceptedIssuers() {
        return manager.getAcceptedIssuers();
    }
}
