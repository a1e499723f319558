/*
 * Runs the Kerberos mechanism's context setup in both roles, each inside a Subject taken from
 * Krb5CredentialImplTest, and pins where it stops. The initiator builds its context from a default
 * credential and fails on its first step. The acceptor takes initial tokens made by the JDK's own
 * Kerberos mechanism for host@localhost, parses their framing with TokenHeader, and passes the
 * rest to acceptSecContext. The tests check the acceptor's reply with and without mutual
 * authentication, and that a token delivered in small pieces gives the same result.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivilegedExceptionAction;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.Test;

/**
 * Context establishment against the test KDC.
 */
public class Krb5ContextTest {

    /**
     * One factory serves both roles; each test asks it for its own credential and context.
     */
    private final MechanismFactory factory = new Krb5MechFactory();

    @Test
    public void initiatorStopsAtTheServiceTicketRequest() throws Exception {
        Krb5CredentialImplTest.doAs(Krb5CredentialImplTest.clientSubject(), new PrivilegedExceptionAction() {
            public Object run() throws Exception {
                // With a null name the credential comes from the client Subject, whose principal
                // then shows as the source name.
                GSSCredentialSpi cred = factory.getCredentialElement(null, 0, 0, GSSCredential.INITIATE_ONLY);
                GSSContextSpi context = factory.getMechanismContext(
                        factory.getNameElement("host/localhost@SECURITY.TEST", null), cred, 0);
                context.requestMutualAuth(true);
                context.requestCredDeleg(true);
                assertEquals("user@SECURITY.TEST", context.getSrcName().toString());
                // the TGS request for the service ticket (Krb5Context:177)
                // asks for a des3 cipher of hidden name: the code's FAILURE (181);
                // delegation, asked for, would only follow (190)
                try {
                    // A null token starts the exchange as initiator.
                    context.initSecContext(null, 0);
                    fail();
                } catch (GSSException e) {
                    assertEquals(GSSException.FAILURE, e.getMajor());
                }
                // The failed step leaves the context not established.
                assertFalse(context.isEstablished());
                return null;
            }
        });
    }

    /** An initial context token of the JDK's Kerberos mechanism for host@localhost. */
    private static byte[] peerToken(final boolean mutual) throws Exception {
        return (byte[]) Krb5CredentialImplTest.doAs(Krb5CredentialImplTest.clientSubject(), new PrivilegedExceptionAction() {
            public Object run() throws Exception {
                GSSManager manager = GSSManager.getInstance();
                GSSContext peer = manager.createContext(manager.createName("host@localhost",
                        GSSName.NT_HOSTBASED_SERVICE), new Oid("1.2.840.113554.1.2.2"), null, 0);
                peer.requestMutualAuth(mutual);
                // An empty input token produces the first initial token of the exchange.
                return peer.initSecContext(new byte[0], 0, 0);
            }
        });
    }

    private byte[] accept(final byte[] token) throws Exception {
        return accept(new ByteArrayInputStream(token));
    }

    /**
     * The header is parsed off the stream first, which leaves the stream at the mechanism token;
     * its length is then passed to acceptSecContext.
     */
    private byte[] accept(final InputStream in) throws Exception {
        return (byte[]) Krb5CredentialImplTest.doAs(Krb5CredentialImplTest.serviceSubject(), new PrivilegedExceptionAction() {
            public Object run() throws Exception {
                GSSContextSpi context = factory.getMechanismContext(
                        factory.getCredentialElement(null, 0, 0, GSSCredential.ACCEPT_ONLY));
                TokenHeader header = new TokenHeader(in);
                try {
                    return context.acceptSecContext(in, header.getMechTokenLen());
                } finally {
                    // Checked in finally, so the context must be unestablished whether
                    // acceptSecContext returns a reply or throws.
                    assertFalse(context.isEstablished());
                }
            }
        });
    }

    @Test
    public void acceptorAnswersAKrbErrorUnderMutualAuthentication() throws Exception {
        // the AP-REQ is read; its ticket's decryption (Krb5Context:1050) asks
        // for a des3 cipher of hidden name: the code's FAILURE (1149), sent to a
        // peer that asked for mutual authentication as a KRB-ERROR token (367)
        byte[] reply = accept(peerToken(true));
        // The reply is a mechanism token without the outer framing. decode recovers its type and
        // the KRB-ERROR body, whose code is 0.
        Krb5Token error = new Krb5Token(2, reply, 0, reply.length).decode();
        assertEquals(Krb5Token.TYPE_KRB_ERROR, error.getMessageType());
        assertEquals(0, error.getKrbError().errorCode);
        // a token that a network stream delivers in chunks is read whole
        reply = accept(new FilterInputStream(new ByteArrayInputStream(peerToken(true))) {
            public int read(byte[] b, int off, int len) throws IOException {
                // Hands out at most 100 bytes per read, as a network stream might, so
                // acceptSecContext must keep reading until it has the whole token.
                return super.read(b, off, Math.min(len, 100));
            }
        });
        error = new Krb5Token(2, reply, 0, reply.length).decode();
        assertEquals(Krb5Token.TYPE_KRB_ERROR, error.getMessageType());
        try {
            // Without mutual authentication no error token comes back, and the FAILURE is thrown
            // to the caller instead.
            accept(peerToken(false));
            fail();
        } catch (GSSException e) {
            assertEquals(GSSException.FAILURE, e.getMajor());
        }
    }
}
