/*
 * JUnit tests of KeyStoreTrustManager over the certificates and trust store that TestCerts.make
 * builds. One test checks the accepted issuers and how far a trusted chain gets. The other feeds
 * broken chains through the refusal helper and checks the exception each chain raises. All tests
 * share one trust manager.
 */
package com.ibm.jsse;

import static com.ibm.jsse.TestCerts.*;
import static org.junit.Assert.*;

import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;

import org.junit.BeforeClass;
import org.junit.Test;

public class KeyStoreTrustManagerTest {

    static KeyStoreTrustManager tm;

    @BeforeClass
    public static void setUp() throws Exception {
        // This runs once before any test. make must come first because trustStore and the
        // certificates are created there.
        make();
        tm = new KeyStoreTrustManager(trustStore);
    }

    // A chain to the trusted CA passes validity, linking, anchor and key usage checks and
    // stops at the version test (KeyStoreTrustManager.java:293): the hidden property name
    // reads as unset, and compareTo is called on null.
    @Test
    public void trustedChainStopsAtVersionTest() throws Exception {
        assertArrayEquals(new X509Certificate[] { ca }, tm.getAcceptedIssuers());
        try {
            tm.checkServerTrusted(new X509Certificate[] { leaf, ca }, "ECDHE_ECDSA");
            fail();
        } catch (NullPointerException e) {
            // Checking the top stack frame makes a NullPointerException thrown anywhere other than
            // checkCertificateUsage fail the test.
            assertEquals("checkCertificateUsage", e.getStackTrace()[0].getMethodName());
        }
    }

    @Test
    public void refusesUntrustedExpiredMisusedAndUnlinkedChains() throws Exception {
        // no trusted anchor: line 169, no message
        assertNull(refusal(new X509Certificate[] { leafByInter, inter }, true).getMessage());
        // An expired leaf signed by the trusted CA must fail with the expired subtype, not just
        // any CertificateException.
        assertTrue(refusal(new X509Certificate[] { expired, ca }, true)
                instanceof CertificateExpiredException);
        // no digitalSignature: lines 256 (client) and 261 (server, every authType, since
        // the hidden key exchange name is found in any)
        assertEquals("", refusal(new X509Certificate[] { encipherOnly, ca }, false).getMessage());
        assertEquals("", refusal(new X509Certificate[] { encipherOnly, ca }, true).getMessage());
        // second certificate not the leaf's issuer: engine reason 10, line 184
        assertEquals("", refusal(new X509Certificate[] { leaf, inter }, true).getMessage());
        // an intermediate lacks the extension of the hidden OID (line 212): every chain of
        // three or more certificates is refused
        assertEquals("", refusal(new X509Certificate[] { leafByInter, interByCa, ca }, true)
                .getMessage());
    }

    /**
     * Runs the chain through the server or client check with authType "ECDHE_ECDSA" and returns
     * the CertificateException. If the chain is accepted, an AssertionError fails the test, and
     * any unchecked exception propagates and fails it too.
     */
    private static CertificateException refusal(X509Certificate[] chain, boolean server) {
        try {
            if (server)
                tm.checkServerTrusted(chain, "ECDHE_ECDSA");
            else
                tm.checkClientTrusted(chain, "ECDHE_ECDSA");
        } catch (CertificateException e) {
            return e;
        }
        throw new AssertionError("accepted");
    }
}
