/*
 * Stand-in for the com.ibm.sslite TLS engine's certificate chain node (the engine is outside code
 * that is not in this repository): one DER certificate in a chain linked from the leaf
 * towards the root. Decoding and signature checks are done by the JDK (java.security.cert).
 */
package com.ibm.sslite;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertificateChainNode {

    byte[] encoded;
    X509Certificate cert;
    CertificateChainNode next;

    public CertificateChainNode(byte[] encoded, CertificateChainNode next)
    throws SSLAlertException {
        try {
            cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(encoded));
        } catch (Exception e) {
            throw new SSLAlertException(2, e.toString());
        }
        this.encoded = encoded;
        this.next = next;
    }

    public CertificateChainNode next() {
        return next;
    }

    public byte[] getEncoded() {
        return (byte[]) encoded.clone();
    }

    // Links this certificate behind the last node of the chain that starts at head, as the
    // issuer of that node; with verify the node's signature is checked with this key.
    // Returns true when this certificate is self-issued, i.e. the chain is complete.
    public boolean chainTo(CertificateChainNode head, boolean verify)
    throws SSLAlertException {
        CertificateChainNode last = head.last();
        if (!last.cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal()))
            throw new SSLAlertException(10, "not the issuer of "
                    + last.cert.getSubjectX500Principal());
        if (verify)
            last.verifyBy(cert);
        last.next = this;
        return cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal());
    }

    CertificateChainNode last() {
        CertificateChainNode node = this;
        while (node.next != null && node.next != node)
            node = node.next;
        return node;
    }

    void verifyBy(X509Certificate issuer) throws SSLAlertException {
        try {
            cert.verify(issuer.getPublicKey());
        } catch (Exception e) {
            throw new SSLAlertException(14, e.toString());
        }
    }
}
