/*
 * JUnit tests of SSLContextImpl covering the shared default instance, init with mixed key and
 * trust managers, cipher suite handling and strength levels, the want and need client
 * authentication switches, and the certificate callbacks used in a handshake. Tests that need
 * certificates call TestCerts.make first. Each test builds its own context and HandshakeContext,
 * so the default instance is the only state that carries between tests.
 */
package com.ibm.jsse;

import static com.ibm.jsse.TestCerts.*;
import static org.junit.Assert.*;

import java.security.KeyManagementException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.junit.Test;

import com.ibm.net.ssl.LegacyX509KeyManagerWrapper;
import com.ibm.net.ssl.LegacyX509TrustManagerWrapper;
import com.ibm.net.ssl.X509KeyManagerAdapter;
import com.ibm.net.ssl.X509TrustManagerAdapter;
import com.ibm.sslite.CertificateChainNode;
import com.ibm.sslite.HandshakeState;

public class SSLContextImplTest {

    @Test
    public void defaultContext() {
        SSLContextImpl c = SSLContextImpl.getInstance();
        // getInstance returns one shared context, so a second call must give the same object.
        assertSame(c, SSLContextImpl.getInstance());
        assertTrue(c.keyManagers[0] instanceof X509KeyManager);
        assertTrue(c.trustManagers[0] instanceof X509TrustManager);
    }

    @Test
    public void contextFromGivenManagers() throws Exception {
        make();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(null, null);
        X509KeyManager km = (X509KeyManager) kmf.getKeyManagers()[0];
        KeyStoreTrustManager tm = new KeyStoreTrustManager(trustStore);
        SSLContextImpl c = new SSLContextImpl();
        // A single init accepts a ProxyKeyManager around a plain Object, the factory's
        // X509KeyManager, and that manager wrapped twice. The trust side takes the trust manager
        // and its wrapped form, along with a SecureRandom.
        c.init(new KeyManager[] { new ProxyKeyManager(new Object()), km,
                        new X509KeyManagerAdapter(new LegacyX509KeyManagerWrapper(km)) },
                new TrustManager[] { tm,
                        new X509TrustManagerAdapter(new LegacyX509TrustManagerWrapper(tm)) },
                new SecureRandom());
        try {
            // The same context is reused here. A KeyManager that implements nothing more specific
            // must make init throw KeyManagementException, and so must a trust manager adapter
            // around null.
            c.init(new KeyManager[] { new KeyManager() { } }, null, null);
            fail();
        } catch (KeyManagementException e) { }
        try {
            c.init(null, new TrustManager[] { new X509TrustManagerAdapter(null) }, null);
            fail();
        } catch (KeyManagementException e) { }
    }

    // All supported suite names are hidden (""): a real name is refused (line 229) and
    // the enabled list holds no name; the strength level decides how many suites
    // buildCipherSuiteList offers.
    @Test
    public void suitesAndStrengthLevels() {
        SSLContextImpl c = new SSLContextImpl();
        assertEquals(0, c.getEnabledCipherSuites().length);
        try {
            c.setCipherSuites(new String[] { "TLS_AES_128_GCM_SHA256" });
            fail();
        } catch (IllegalArgumentException e) {
            // The refusal names the rejected suite in its message.
            assertEquals("TLS_AES_128_GCM_SHA256", e.getMessage());
        }
        try {
            c.setCipherSuiteNames(new String[] { "TLS_AES_128_GCM_SHA256" });
            fail();
        } catch (IllegalArgumentException e) { }
        // The default constructor and the int argument choose a strength level, and the suite
        // counts 3, 5, 1 and 2 do not rise with the level.
        assertEquals(3, c.buildCipherSuiteList().length);
        assertEquals(5, new SSLContextImpl(10).buildCipherSuiteList().length);
        assertEquals(1, new SSLContextImpl(20).buildCipherSuiteList().length);
        assertEquals(2, new SSLContextImpl(31).buildCipherSuiteList().length);
    }

    // A server without a client certificate goes on only in "want" mode.
    @Test
    public void clientAuthModes() {
        SSLContextImpl c = new SSLContextImpl();
        // A HandshakeContext without clientMode set stands for the server side.
        HandshakeContext server = new HandshakeContext();
        assertFalse(c.verifyNoCertificate(server));
        c.setWantClientAuth(true);
        assertTrue(c.getWantClientAuth() && !c.getNeedClientAuth());
        assertTrue(c.verifyNoCertificate(server));
        // Setting need clears want, so the two modes are never on together in this sequence.
        c.setNeedClientAuth(true);
        assertTrue(c.getNeedClientAuth() && !c.getWantClientAuth());
        assertFalse(c.verifyNoCertificate(server));
    }

    // The hidden certificate factory type (line 627) leaves no chain convertible, so every
    // verify callback refuses a trusted chain; with no server certificate the trust manager
    // gets a null chain and its IllegalArgumentException (KeyStoreTrustManager.java:134)
    // escapes the callback.
    @Test
    public void peerCertificateCallbacks() throws Exception {
        make();
        SSLContextImpl c = new SSLContextImpl();
        c.init(null, new TrustManager[] { new KeyStoreTrustManager(trustStore) }, null);
        HandshakeContext client = new HandshakeContext();
        // This is the client side with accepted set. selectAuthType and processMessage, the latter
        // with a null third argument, must both report success before the chain callbacks are
        // tried.
        client.clientMode = true;
        client.accepted = true;
        assertTrue(c.selectAuthType(client, new HandshakeState("ECDHE_ECDSA")));
        assertTrue(c.processMessage(client, new HandshakeState("ECDHE_ECDSA"), null));
        // The chain helper builds a two-node list from the DER encodings, with the leaf first.
        CertificateChainNode chain = chain(leaf, ca);
        assertFalse(c.verifyPeerCertificate(client, chain));
        assertFalse(c.verifyTrust(client, chain));
        assertFalse(c.verifyCertificateChain(client, chain, null, null));
        try {
            c.verifyNoCertificate(client);
            fail();
        } catch (IllegalArgumentException e) { }
    }

    // Session peer chain: hidden factory type (line 174) for the java.security.cert form;
    // javax.security.cert has no implementation on JDK 17.
    @Test
    public void peerChainForSession() throws Exception {
        make();
        CertificateChainNode chain = chain(leaf, ca);
        // Both conversions of a chain of TestCerts certificates give null.
        assertNull(SSLContextImpl.toCertificates(chain));
        assertNull(SSLContextImpl.toX509Certificates(chain));
    }

    private static CertificateChainNode chain(X509Certificate leaf, X509Certificate issuer)
            throws Exception {
        // The head node holds the leaf's encoding. The issuer node is linked to it by chainTo with
        // true, and the head is returned.
        CertificateChainNode head = new CertificateChainNode(leaf.getEncoded(), null);
        new CertificateChainNode(issuer.getEncoded(), null).chainTo(head, true);
        return head;
    }
}
