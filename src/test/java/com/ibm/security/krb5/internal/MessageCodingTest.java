/*
 * Round-trips Kerberos messages through asn1Encode and their DER constructors and checks what
 * survives, including fields left null. Tickets and encrypted parts are assembled field by field
 * with KrbAsn1, whose toSequence wraps the fields in an application tag, or in a bare sequence for
 * -1. The later tests cover PrincipalName parsing, matching and salt, KerberosTime precision and
 * clock-skew comparison, and the realm path RealmMapper derives from the configuration.
 */
package com.ibm.security.krb5.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.util.Arrays;

import org.junit.Test;

/**
 * DER round trips of the RFC 4120 messages, principal name and time rules,
 * and the cross-realm path of [capaths].
 */
public class MessageCodingTest {

    /**
     * The realm shared by every message is built in a static block because its constructor may
     * throw. Any failure becomes an Error and stops class initialisation.
     */
    static final Realm REALM;
    static {
        try {
            REALM = new Realm("SECURITY.TEST");
        } catch (Exception e) {
            throw new Error(e);
        }
    }

    /**
     * Builds a Ticket with version 5 at tag 0, the shared realm, a service name of name type 2 and
     * a three-byte encrypted part, all wrapped in application tag 1.
     */
    static Ticket ticket(String sname) throws Exception {
        DerOutputStream out = new DerOutputStream();
        KrbAsn1.putInt(out, 0, 5);
        KrbAsn1.putField(out, 1, REALM.asn1Encode());
        KrbAsn1.putField(out, 2, new PrincipalName(sname, 2).asn1Encode());
        KrbAsn1.putField(out, 3, new EncryptedData(16, new Integer(1), new byte[] {1, 2, 3}).asn1Encode());
        return new Ticket(KrbAsn1.toSequence(out, 1));
    }

    @Test
    public void apMessages() throws Exception {
        PrincipalName client = new PrincipalName("user");
        KerberosTime now = new KerberosTime(true);
        EncryptionKey subKey = new EncryptionKey(23, new byte[16]);
        // The inner Authenticator is encoded and parsed again, so every getter below reads decoded
        // values. The microseconds are taken from now and travel in their own field.
        Authenticator auth = new Authenticator(new Authenticator(REALM, client,
                new Checksum(new byte[] {9, 9}, 32771), now.getMicroSeconds(), now, subKey,
                new Integer(-2), null).asn1Encode());
        assertEquals(client, auth.getClient());
        assertEquals(REALM, auth.getRealm());
        assertEquals(32771, auth.getChecksum().getType());
        // Times are compared in whole seconds because the DER time keeps no fraction of a second,
        // as kerberosTimes shows; the sub-second part comes back through getMicroSeconds.
        assertEquals(now.getTime() / 1000, auth.getTime().getTime() / 1000);
        assertEquals(now.getMicroSeconds(), auth.getMicroSeconds().intValue());
        assertArrayEquals(new byte[16], auth.getSubKey().getBytes());
        // A negative sequence number survives the round trip unchanged.
        assertEquals(-2, auth.getSeqNumber().intValue());

        APOptions options = new APOptions();
        options.set(2, true);
        // The encrypted authenticator has a null key version. The ticket's server name reads back
        // without its realm, which the Ticket keeps separately.
        APReq req = new APReq(new APReq(options, ticket("host/localhost"),
                new EncryptedData(23, null, new byte[] {4})).asn1Encode());
        assertTrue(req.getOptions().get(2));
        assertEquals("host/localhost", req.getTicket().getServer().toString());
        assertEquals(REALM, req.getTicket().getRealm());
        assertEquals(23, req.getEncryptedAuthenticator().getEType());

        APRep rep = new APRep(new APRep(new EncryptedData(16, null, new byte[] {5})).asn1Encode());
        assertEquals(16, rep.encPart.getEType());
        // A null subkey and a null sequence number come back as null after decoding.
        EncAPRepPart part = new EncAPRepPart(new EncAPRepPart(now, 7, null, null).asn1Encode());
        assertEquals(7, part.getMicroSeconds().intValue());
        assertNull(part.getSubKey());
        assertNull(part.getSeqNumber());
    }

    @Test
    public void errorAndCredMessages() throws Exception {
        PrincipalName server = new PrincipalName("host/localhost", 3);
        // Most KRB-ERROR fields are null here. The error code 41, the text, the realm and the
        // server name must come back intact.
        KRBError err = new KRBError(new KRBError(null, null, null, new KerberosTime(true),
                new Integer(0), 41, null, null, REALM, server, "modified", null).asn1Encode());
        assertEquals(41, err.errorCode);
        assertEquals("modified", err.eText);
        assertEquals(REALM, err.realm);
        assertEquals(server, err.sname);

        // The credential info carries no auth time, and that field must still be null after
        // encoding.
        KrbCredInfo info = new KrbCredInfo(new EncryptionKey(16, new byte[24]), REALM,
                new PrincipalName("user"), new TicketFlags(new boolean[] {false, true}), null,
                null, new KerberosTime(1000000000000L), null, REALM, server,
                new HostAddresses(new HostAddress[] {new HostAddress(2, new byte[] {10, 0, 0, 1})}));
        EncKrbCredPart part = new EncKrbCredPart(new EncKrbCredPart(new KrbCredInfo[] {info},
                new KerberosTime(true), new Integer(0), new Integer(1), null, null).asn1Encode());
        KrbCredInfo got = part.ticketInfo[0];
        assertEquals(new PrincipalName("user"), got.pname);
        assertEquals(REALM, got.srealm);
        assertTrue(got.flags.get(1));
        assertNull(got.authtime);
        // An end time of whole seconds, 1000000000000 ms, returns exactly because no milliseconds
        // are dropped.
        assertEquals(1000000000000L, got.endtime.getTime());
        assertEquals(info.caddr, got.caddr);
        // KRBCred carries its tickets unencrypted beside an encrypted part, and the ticket's
        // server name comes back as given.
        KRBCred cred = new KRBCred(new KRBCred(new Ticket[] {ticket("krbtgt/SECURITY.TEST")},
                new EncryptedData(16, null, new byte[] {6})).asn1Encode());
        assertEquals("krbtgt/SECURITY.TEST", cred.tickets[0].getServer().toString());
    }

    @Test
    public void encTicketPart() throws Exception {
        // Tag 6 is skipped and nothing after tag 8 is written, so the start time and client
        // addresses decode as null; tag 4 holds an empty bare sequence.
        DerOutputStream out = new DerOutputStream();
        KrbAsn1.putField(out, 0, new TicketFlags(new boolean[32]).asn1Encode());
        KrbAsn1.putField(out, 1, new EncryptionKey(16, new byte[24]).asn1Encode());
        KrbAsn1.putField(out, 2, REALM.asn1Encode());
        KrbAsn1.putField(out, 3, new PrincipalName("user").asn1Encode());
        KrbAsn1.putField(out, 4, KrbAsn1.toSequence(new DerOutputStream(), -1));
        KrbAsn1.putField(out, 5, new KerberosTime(1000000000000L).asn1Encode());
        // The end time is 360 s after the time at tag 5, and tag 8 holds a time another 360 s
        // later.
        KrbAsn1.putField(out, 7, new KerberosTime(1000000360000L).asn1Encode());
        KrbAsn1.putField(out, 8, new KerberosTime(1000000720000L).asn1Encode());
        EncTicketPart part = new EncTicketPart(KrbAsn1.toSequence(out, 3));
        assertEquals(REALM, part.getClientRealm());
        assertNull(part.getStartTime());
        assertEquals(1000000360000L, part.getEndTime().getTime());
        assertNull(part.getClientAddresses());
        try {
            // The same fields under application tag 2 instead of 3 are refused with an
            // Asn1Exception of return code 906.
            new EncTicketPart(KrbAsn1.toSequence(out, 2));
            fail();
        } catch (com.ibm.security.krb5.Asn1Exception e) {
            assertEquals(906, e.returnCode());
        }
    }

    @Test
    public void principalNames() throws Exception {
        PrincipalName name = new PrincipalName("host/localhost@SECURITY.TEST");
        assertArrayEquals(new String[] {"host", "localhost"}, name.getNameStrings());
        assertEquals("localhost", name.getInstanceComponent());
        // The salt joins the realm and each name component with no separator: SECURITY.TEST, then
        // host, then localhost.
        assertEquals("SECURITY.TESThostlocalhost", name.getSalt());
        PrincipalName bare = new PrincipalName("host/localhost", 3);
        assertNull(bare.getRealm());
        // A name without a realm matches the realm-qualified one, yet equals tells the two apart.
        assertTrue(bare.match(name));
        assertFalse(bare.equals(name));
        // clone gives a separate object: setting the copy's realm makes it equal to name and
        // leaves bare without a realm.
        PrincipalName copy = (PrincipalName) bare.clone();
        copy.setRealm(REALM);
        assertEquals(name, copy);
        assertNull(bare.getRealm());
        // When both names carry realms, a different realm makes match return false.
        assertFalse(name.match(new PrincipalName("host/localhost@OTHER.TEST")));
        // the DER form holds no realm
        assertEquals(bare, new PrincipalName(new DerValue(name.asn1Encode())));
        try {
            // An @ followed by nothing is rejected with a RealmException.
            new PrincipalName("user@");
            fail();
        } catch (RealmException e) {
        }
    }

    @Test
    public void kerberosTimes() throws Exception {
        // setMicroSeconds replaces the milliseconds: 456789 microseconds give 456 ms, so
        // 1000000000123 becomes 1000000000456.
        KerberosTime t = new KerberosTime(1000000000123L);
        t.setMicroSeconds(new Integer(456789));
        assertEquals(456789, t.getMicroSeconds());
        assertEquals(1000000000456L, t.getTime());
        KerberosTime coded = new KerberosTime(new DerValue(t.asn1Encode()));
        // After DER encoding the 456 ms are gone, leaving 1000000000000, which is why t is still
        // greater than coded.
        assertEquals(1000000000000L, coded.getTime());
        assertTrue(t.greaterThan(coded));
        // The no-argument constructor gives a zero time. KerberosTime(true) serves as the current
        // time and lies within the clock skew.
        assertTrue(new KerberosTime().isZero());
        assertFalse(new KerberosTime(false).inClockSkew());
        KerberosTime now = new KerberosTime(true);
        assertTrue(now.inClockSkew());
        // A time 299 s ahead is not later once skew is allowed, but 301 s ahead is, so the limit
        // lies between them. This agrees with the clockskew of 300 that ConfigTest reads.
        assertFalse(new KerberosTime(now.getTime() + 299000).greaterThanWRTClockSkew(now));
        assertTrue(new KerberosTime(now.getTime() + 301000).greaterThanWRTClockSkew(now));
    }

    @Test
    public void crossRealmPath() throws Exception {
        // A path within one realm is that realm alone.
        assertEquals(Arrays.asList(new String[] {"SECURITY.TEST"}),
                Arrays.asList(RealmMapper.getRealms("SECURITY.TEST", "SECURITY.TEST")));
        // The path to FAR.TEST lists the client realm, then MID.TEST, and leaves out the target
        // realm.
        assertEquals(Arrays.asList(new String[] {"SECURITY.TEST", "MID.TEST"}),
                Arrays.asList(RealmMapper.getRealms("SECURITY.TEST", "FAR.TEST")));
        // no [capaths] entry: the domain-suffix path is cut to the first realm
        // by RealmMapper's empty (hidden) tokenizer delimiters
        assertEquals(Arrays.asList(new String[] {"A.B.TEST"}),
                Arrays.asList(RealmMapper.getRealms("A.B.TEST", "C.B.TEST")));
    }
}
