/*
 * Stand-in for the com.ibm.sslite TLS engine's base class (the engine is outside code that is not
 * in this repository). It keeps what its JSSE-side subclass gives it - the key and trust
 * providers, the enabled cipher suites, the strength and client-auth flags - and declares
 * the callbacks through which the engine asks that subclass for handshake decisions.
 * It runs no handshake.
 */
package com.ibm.sslite;

import java.util.StringTokenizer;
import java.util.Vector;

public abstract class SSLBase {

    protected boolean debugOn;

    // strength levels whose suites may be negotiated
    protected boolean cipherB;
    protected boolean cipherC;
    protected boolean cipherD;

    // the server asks the client for a certificate
    protected boolean clientAuthRequested;

    Vector managers = new Vector();
    Vector cipherSuites = new Vector();

    // Registers a key or trust provider for the handshakes of this context.
    public void addManager(Object manager) {
        managers.addElement(manager);
    }

    // Enables the suites named in a space-separated list, in that order.
    public void applyCipherSuites(String suites) throws SSLAlertException {
        Vector enabled = new Vector();
        StringTokenizer st = new StringTokenizer(suites);
        while (st.hasMoreTokens())
            enabled.addElement(st.nextToken());
        cipherSuites = enabled;
    }

    public String[] listCipherSuites() {
        return (String[]) cipherSuites.toArray(new String[0]);
    }

    // ctx is the connection's context as the socket layer handed it to the engine.
    protected abstract boolean selectAuthType(Object ctx, HandshakeState state);

    protected abstract boolean processMessage(Object ctx, HandshakeState state, byte[] selector);

    protected abstract boolean verifyNoCertificate(Object ctx);

    protected abstract boolean verifyPeerCertificate(Object ctx, CertificateChainNode chain);

    protected abstract boolean verifyTrust(Object ctx, CertificateChainNode chain);

    protected abstract boolean verifyCertificateChain(Object ctx, CertificateChainNode chain,
            CertificateChainNode certRevocationList, SSLAlertException alert);
}
