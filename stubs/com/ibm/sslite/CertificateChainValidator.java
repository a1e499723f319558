/*
 * Stand-in for the com.ibm.sslite TLS engine's certificate chain validator (the engine is outside
 * code that is not in this repository): the trusted certificates of a KeyStore as trust
 * anchors, and the check that a chain reaches one of them (done by the JDK's
 * java.security.cert).
 */
package com.ibm.sslite;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

public class CertificateChainValidator {

    Vector anchors = new Vector();

    // Takes the trusted certificate entries of keyStore as the trust anchors; key entries,
    // and so the password, are not read.
    public void loadKeyStore(KeyStore keyStore, char[] password) throws KeyStoreException {
        Vector found = new Vector();
        for (Enumeration e = keyStore.aliases(); e.hasMoreElements();) {
            String alias = (String) e.nextElement();
            if (keyStore.isCertificateEntry(alias)
                    && keyStore.getCertificate(alias) instanceof X509Certificate)
                found.addElement(keyStore.getCertificate(alias));
        }
        anchors = found;
    }

    // True when the last certificate of the chain is a trust anchor or is signed by one;
    // false when no anchor is named as its issuer. The answer is the same for either side.
    public boolean isTrusted(CertificateChainNode chain, boolean isServer)
    throws SSLAlertException {
        CertificateChainNode last = chain.last();
        for (int i = 0; i < anchors.size(); i++) {
            X509Certificate anchor = (X509Certificate) anchors.elementAt(i);
            if (anchor.equals(last.cert))
                return true;
            if (anchor.getSubjectX500Principal().equals(last.cert.getIssuerX500Principal())) {
                try {
                    anchor.checkValidity();
                } catch (Exception e) {
                    throw new SSLAlertException(23, e.toString());
                }
                last.verifyBy(anchor);
                return true;
            }
        }
        return false;
    }
}
