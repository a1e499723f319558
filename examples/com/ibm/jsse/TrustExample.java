/*
 * Runs TestCerts.make first, since every certificate and the trust store read afterwards come from
 * it. One KeyStoreTrustManager goes both into the context and to judge, so verifyPeerCertificate
 * and checkServerTrusted are compared on the same trust store for each chain. The handshake
 * context is marked client and accepted before any callback sees it.
 */
package com.ibm.jsse;

import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.TrustManager;

import com.ibm.sslite.CertificateChainNode;
import com.ibm.sslite.HandshakeState;

/**
 * Builds a context whose trust store holds a test certificate authority (the test
 * certificates of src/test/java/com/ibm/jsse/TestCerts.java, made with the JDK's keytool),
 * sets its suites and client auth, and asks the peer-certificate callbacks and the trust
 * manager to judge a chain issued by that CA and a self-signed one.
 */
public class TrustExample {

    public static void main(String[] args) throws Exception {
        TestCerts.make();
        KeyStoreTrustManager tm = new KeyStoreTrustManager(TestCerts.trustStore);

        SSLContextImpl context = new SSLContextImpl();
        context.init(null, new TrustManager[] { tm }, null);
        context.setCipherSuites(SSLContextImpl.allCipherSuites);
        // This is set before the prints below, which read it back with getNeedClientAuth.
        context.setNeedClientAuth(true);
        System.out.println("enabled suites: " + Arrays.asList(context.getEnabledCipherSuites()));
        System.out.println("need client auth: " + context.getNeedClientAuth());

        HandshakeContext handshake = new HandshakeContext();
        handshake.clientMode = true;
        // accepted is what HandshakeContext.process returns, whatever state it is given.
        handshake.accepted = true;
        System.out.println("auth type selected: "
                + context.selectAuthType(handshake, new HandshakeState("ECDHE_ECDSA")));
        judge(context, tm, handshake, "CN=leaf issued by CN=CA",
                new X509Certificate[] { TestCerts.leaf, TestCerts.ca });
        judge(context, tm, handshake, "self-signed CN=Inter",
                new X509Certificate[] { TestCerts.inter });
    }

    private static void judge(SSLContextImpl context, KeyStoreTrustManager tm,
            HandshakeContext handshake, String name, X509Certificate[] certs) throws Exception {
        // The head node holds the first certificate, the leaf. Each later certificate gets its own
        // node, linked with chainTo onto the head, and a one-certificate array leaves the head
        // alone.
        CertificateChainNode chain = new CertificateChainNode(certs[0].getEncoded(), null);
        for (int i = 1; i < certs.length; i++)
            new CertificateChainNode(certs[i].getEncoded(), null).chainTo(chain, true);
        System.out.println(name + ":");
        System.out.println("  verifyPeerCertificate: " + context.verifyPeerCertificate(handshake, chain));
        try {
            // The same certificates go to the trust manager as an array, leaf first, with
            // "ECDHE_ECDSA" as the auth type.
            tm.checkServerTrusted(certs, "ECDHE_ECDSA");
            System.out.println("  trust manager: trusted");
        } catch (Exception e) {
            System.out.println("  trust manager: " + e + " at " + e.getStackTrace()[0]);
        }
    }
}
