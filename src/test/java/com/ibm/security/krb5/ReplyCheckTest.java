/*
 * Drives ReplyVerifier.verifyReply against a real AS-REP from the test KDC, whose decrypted part
 * is replaced by one built in encPart. It also drives ReplyChecker.validateReply through an empty
 * anonymous subclass. One KDCRep is reused throughout: assertRejected overwrites its encKDCRepPart
 * before each call, so every case sees only the part it installs. Rejections are told apart by the
 * return code of the KrbApErrException.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.security.krb5.internal.EncKDCRepPart;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KDCRep;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.KrbAsn1;
import com.ibm.security.krb5.internal.LocalSeqNumber;
import com.ibm.security.krb5.internal.TicketFlags;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import org.junit.Test;

/**
 * ReplyVerifier on a real AS-REP of the test KDC with a decrypted part made
 * here, and ReplyChecker (which nothing in the project subclasses yet).
 */
public class ReplyCheckTest {

    /** An EncASRepPart as a KDC encodes it. */
    static EncKDCRepPart encPart(String sname, int flag, KerberosTime start) throws Exception {
        // Fields are written in ascending tag order with tags 3 and 8 left out. The second
        // argument of toSequence is the application tag, 25 here, while -1 gives a bare sequence
        // such as the empty one at tag 1.
        DerOutputStream out = new DerOutputStream();
        KrbAsn1.putField(out, 0, new EncryptionKey(16, new byte[24]).asn1Encode());
        KrbAsn1.putField(out, 1, KrbAsn1.toSequence(new DerOutputStream(), -1));
        KrbAsn1.putInt(out, 2, 12345);
        boolean[] flags = new boolean[32];
        // Only the bit at index flag is set, so each call puts a single ticket flag before the
        // verifier.
        flags[flag] = true;
        KrbAsn1.putField(out, 4, new TicketFlags(flags).asn1Encode());
        KrbAsn1.putField(out, 5, new KerberosTime(true).asn1Encode());
        KrbAsn1.putField(out, 6, start.asn1Encode());
        // The end time lies 36000000 ms, ten hours, after now. The start time at tag 6 comes from
        // the caller, so a test can push it out of the clock skew.
        KrbAsn1.putField(out, 7, new KerberosTime(System.currentTimeMillis() + 36000000).asn1Encode());
        KrbAsn1.putField(out, 9, new Realm("SECURITY.TEST").asn1Encode());
        KrbAsn1.putField(out, 10, new PrincipalName(sname, 2).asn1Encode());
        return new EncKDCRepPart(new DerValue(KrbAsn1.toSequence(out, 25)));
    }

    /**
     * Expects verifyReply to throw with the given return code. fail() raises an AssertionError
     * that the catch does not take, so an accepted reply fails the test.
     */
    static void assertRejected(int code, KrbAsReq req, KDCRep rep, EncKDCRepPart part) {
        rep.encKDCRepPart = part;
        try {
            ReplyVerifier.verifyReply(req.getAsReq(), rep);
            fail();
        } catch (KrbApErrException e) {
            assertEquals(code, e.returnCode());
        }
    }

    @Test
    public void verifyReply() throws Exception {
        KrbAsReq req = KdcExchangeTest.asRequest("user@SECURITY.TEST", null, null);
        // The test KDC's reply bytes are parsed under application tag 11, the AS-REP.
        KDCRep rep = new KDCRep(new DerValue(req.reply), 11);
        KerberosTime now = new KerberosTime(true);
        // A matching service name, flag 9 and a start time of now form the accepted case;
        // rep.cname then equals the realm-qualified client.
        rep.encKDCRepPart = encPart("krbtgt/SECURITY.TEST", 9, now);
        ReplyVerifier.verifyReply(req.getAsReq(), rep);
        assertEquals(new PrincipalName("user@SECURITY.TEST"), rep.cname);

        // A ticket-granting service name in another realm is rejected with 41, the same code as an
        // unrequested flag.
        assertRejected(41, req, rep, encPart("krbtgt/OTHER.TEST", 9, now));
        assertRejected(41, req, rep, encPart("krbtgt/SECURITY.TEST", 1, now)); // forwardable not asked for
        // A start time an hour old falls outside the skew and gives 37.
        assertRejected(37, req, rep, encPart("krbtgt/SECURITY.TEST", 9,
                new KerberosTime(System.currentTimeMillis() - 3600000)));
    }

    @Test
    public void validateReply() throws Exception {
        ReplyChecker checker = new ReplyChecker() {
        };
        HostAddress here = new HostAddress(2, new byte[] {127, 0, 0, 1});
        HostAddress there = new HostAddress(2, new byte[] {10, 0, 0, 1});
        PrincipalName peer = new PrincipalName("host/localhost@SECURITY.TEST");
        LocalSeqNumber seq = new LocalSeqNumber(5);
        // The accepted call has reply time now, sequence number 5 equal to the next local number,
        // and a reply address equal to the expected one.
        checker.validateReply(new KerberosTime(true), new Integer(0), new Integer(5), here, null,
                seq, here, null, true, true, peer, peer.getRealm());
        // Accepting the reply advances the local counter from 5 to 6.
        assertEquals(6, seq.current());
        // Each row changes one thing from a call that would be valid once the counter stands at 6,
        // and gives its code: 38 for the other address, 37 for a time an hour old, 42 for a
        // skipped or missing sequence number.
        Object[][] bad = {
            {new KerberosTime(true), new Integer(6), there, new Integer(38)},
            {new KerberosTime(System.currentTimeMillis() - 3600000), new Integer(6), here, new Integer(37)},
            {new KerberosTime(true), new Integer(9), here, new Integer(42)},
            {new KerberosTime(true), null, here, new Integer(42)},
        };
        for (int i = 0; i < bad.length; i++) {
            try {
                checker.validateReply((KerberosTime) bad[i][0], new Integer(0), (Integer) bad[i][1],
                        (HostAddress) bad[i][2], null, seq, here, null, true, true, peer,
                        peer.getRealm());
                fail();
            } catch (KrbApErrException e) {
                assertEquals(((Integer) bad[i][3]).intValue(), e.returnCode());
            }
        }
        // The four rejections left the counter at 6, so a rejected reply does not consume a
        // sequence number.
        assertEquals(6, seq.current());
    }
}
