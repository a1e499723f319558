/*
 * Runs AS and TGS exchanges against a live KDC on localhost and pins where each one ends.
 * asRequest sends a real AS-REQ; getReply then either turns a KDC error into a KrbException code
 * or parses the reply until a crypto engine stops it. assertCryptoStop recognises such a stop by
 * the exception type and by a method name anywhere in the stack trace. The TGS test reuses the
 * ticket from a real AS-REP with a session key made in the test. The last test checks that the
 * native ticket store yields nothing.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.krb5.internal.KDCRep;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.TicketFlags;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;
import com.ibm.security.util.DerValue;

import org.junit.Test;

/**
 * The AS and TGS exchanges against the test KDC (src/test/kdc/kdc.sh, realm
 * SECURITY.TEST). The crypto engines take hidden algorithm names, so every
 * exchange stops at its first encryption or decryption.
 */
public class KdcExchangeTest {

    /**
     * The realm's ticket-granting service: the server of every AS-REQ here, and the name the
     * returned ticket's server must equal.
     */
    static final String TGS = "krbtgt/SECURITY.TEST@SECURITY.TEST";

    /** Sends an AS-REQ as Kinit and the login module build it. */
    static KrbAsReq asRequest(String client, EncryptionKey preauthKey, int[] etypes)
            throws Exception {
        // The server name has name type 2. A null preauthKey sends no pre-authentication, and
        // etypes, when given, limits the reply key types; the test with {23} gets a type-23 reply.
        KrbAsReq req = new KrbAsReq(preauthKey, new KDCOptions(), new PrincipalName(client),
                new PrincipalName(TGS, 2), null, null, null, etypes, null, null);
        // send() performs the exchange and keeps the raw reply bytes for getReply and for the
        // reply field read later.
        req.send();
        return req;
    }

    static EncryptionKey des3Key() {
        // Key type 16 with 24 bytes, built fresh on each call.
        return new EncryptionKey(16, new byte[24]);
    }

    /** The KDC's error comes back in a KrbException with its code. */
    static void assertKdcError(int code, KrbAsReq req) throws Exception {
        try {
            // getReply turns the KDC's error reply into a KrbException whose returnCode is the
            // KDC's error code.
            req.getReply(des3Key());
            fail();
        } catch (KrbException e) {
            assertEquals(code, e.returnCode());
        }
    }

    /** The crypto engine stops the job, called from the given method. */
    static void assertCryptoStop(Exception e, String caller) {
        assertTrue(e.toString(), e instanceof KrbCryptoException);
        // Each frame prints as "class.method(file:line)", so a substring such as
        // "EncryptedData.decrypt" matches that method's frame at any depth.
        String trace = java.util.Arrays.asList(e.getStackTrace()).toString();
        assertTrue(trace, trace.contains(caller));
    }

    @Test
    public void asExchange() throws Exception {
        // The unknown client nobody draws code 6. The client preauth draws 25 when no
        // pre-authentication is sent.
        assertKdcError(6, asRequest("nobody@SECURITY.TEST", null, null));
        assertKdcError(25, asRequest("preauth@SECURITY.TEST", null, null));
        // a real AS-REP is parsed; its des3 and rc4 parts stop at decryption
        try {
            // With the default key types the reply is a real AS-REP, and it stops in
            // EncryptedData.decrypt.
            asRequest("user@SECURITY.TEST", null, null).getReply(des3Key());
            fail();
        } catch (KrbException e) {
            assertCryptoStop(e, "EncryptedData.decrypt");
        }
        try {
            // Asking for key type 23 only and replying with a 16-byte type-23 key stops while
            // KrbAsRep is being constructed.
            asRequest("user@SECURITY.TEST", null, new int[] {23}).getReply(
                    new EncryptionKey(23, new byte[16]));
            fail();
        } catch (KrbException e) {
            assertCryptoStop(e, "KrbAsRep.<init>");
        }
        // a key of another type is refused before decryption, so the key loops go on
        try {
            // The same reply with a type-16 key also passes through KrbAsRep.<init>. Because the
            // top frame is a constructor, the KrbCryptoException was created there directly and
            // not inside an engine.
            asRequest("user@SECURITY.TEST", null, new int[] {23}).getReply(des3Key());
            fail();
        } catch (KrbException e) {
            assertCryptoStop(e, "KrbAsRep.<init>");
            assertEquals("<init>", e.getStackTrace()[0].getMethodName());
        }
    }

    @Test
    public void preauthenticationStopsAtTheTimestampEncryption() throws Exception {
        try {
            // With a pre-authentication key, building the request fails in KrbAsReq.buildRequest.
            asRequest("preauth@SECURITY.TEST", des3Key(), null);
            fail();
        } catch (KrbException e) {
            assertCryptoStop(e, "KrbAsReq.buildRequest");
        }
        try {
            // acquireTGT builds the same kind of pre-authenticated request, so it stops at the
            // same place.
            Credentials.acquireTGT(new PrincipalName("user@SECURITY.TEST"), des3Key());
            fail();
        } catch (KrbException e) {
            assertCryptoStop(e, "KrbAsReq.buildRequest");
        }
    }

    @Test
    public void defaultServerNameIsHidden() throws Exception {
        // KrbAsReq's own TGS name is "" + realm: the KDC knows no such server
        KrbAsReq req = new KrbAsReq(new PrincipalName("user@SECURITY.TEST"));
        req.send();
        assertKdcError(7, req);
    }

    @Test
    public void tgsExchangeStopsAtTheBodyChecksum() throws Exception {
        // a real TGT from an AS-REP; its session key is unknown here
        KDCRep rep = new KDCRep(new DerValue(asRequest("user@SECURITY.TEST", null, null).reply), 11);
        // The ticket's server name takes the ticket's realm so that it compares equal to TGS
        // below.
        rep.ticket.getServer().setRealm(rep.ticket.getRealm());
        // The session key is des3Key(), all 32 ticket flags are false, and the start and end times
        // are both now.
        Credentials tgt = new Credentials(rep.ticket, new PrincipalName("user@SECURITY.TEST"),
                rep.ticket.getServer(), des3Key(), new TicketFlags(new boolean[32]),
                new KerberosTime(true), null, new KerberosTime(true), null, null);
        assertEquals(rep.ticket.getServer(), new PrincipalName(TGS));
        try {
            // Renewal builds a TGS request and stops in its constructor.
            tgt.renew();
            fail();
        } catch (KrbException e) {
            assertCryptoStop(e, "KrbTgsReq.<init>");
        }
        try {
            // A service ticket in the TGT's own realm stops at the same point.
            Credentials.acquireServiceCreds("host/localhost@SECURITY.TEST", tgt);
            fail();
        } catch (KrbException e) {
            assertCryptoStop(e, "KrbTgsReq.<init>");
        }
        // cross-realm: each TGS request of the path fails, then the code reports failure
        try {
            // For a server in another realm, the test requires only that the final KrbException
            // passed through ErrorMessages.reportFailure.
            Credentials.acquireServiceCreds("host/localhost@OTHER.TEST", tgt);
            fail();
        } catch (KrbException e) {
            assertTrue(java.util.Arrays.asList(e.getStackTrace()).toString()
                    .contains("ErrorMessages.reportFailure"));
        }
    }

    @Test
    public void nativeTicketStoreHoldsNoTicket() {
        // The native store returns null rather than throwing.
        assertNull(Credentials.getDefaultNativeCreds());
    }
}
