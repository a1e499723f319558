/*
 * Holds the contents of one KrbCredInfo entry and converts it to and from DER. Decoding reads the
 * mandatory key first, then probes each optional field in tag order and leaves absent ones null.
 * Encoding writes the key and every non-null field under its tag, passing null to putField for the
 * others so they are left out. Decoding and encoding therefore round-trip the same set of present
 * fields.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The session key and ticket data of one forwarded ticket (RFC 4120 5.8.1).
 * <xmp>
 * KrbCredInfo ::= SEQUENCE {
 *     key [0] EncryptionKey, prealm [1] Realm OPTIONAL,
 *     pname [2] PrincipalName OPTIONAL, flags [3] TicketFlags OPTIONAL,
 *     authtime [4] KerberosTime OPTIONAL, starttime [5] KerberosTime OPTIONAL,
 *     endtime [6] KerberosTime OPTIONAL, renew-till [7] KerberosTime OPTIONAL,
 *     srealm [8] Realm OPTIONAL, sname [9] PrincipalName OPTIONAL,
 *     caddr [10] HostAddresses OPTIONAL
 * }
 * </xmp>
 */
public class KrbCredInfo {

    /**
     * Required: asn1Encode calls key.asn1Encode without a null check, so the key must be set
     * before encoding.
     */
    public EncryptionKey key;
    public Realm prealm;
    public PrincipalName pname;
    public TicketFlags flags;
    /**
     * Times are stored as decoded, with no extra microseconds.
     */
    public KerberosTime authtime;
    public KerberosTime starttime;
    public KerberosTime endtime;
    public KerberosTime renewTill;
    public Realm srealm;
    public PrincipalName sname;
    public HostAddresses caddr;

    /**
     * Stores the arguments as given; any optional one may be null and is then left out of the
     * encoding.
     */
    public KrbCredInfo(EncryptionKey key, Realm prealm, PrincipalName pname,
            TicketFlags flags, KerberosTime authtime, KerberosTime starttime,
            KerberosTime endtime, KerberosTime renewTill, Realm srealm,
            PrincipalName sname, HostAddresses caddr) {
        this.key = key;
        this.prealm = prealm;
        this.pname = pname;
        this.flags = flags;
        this.authtime = authtime;
        this.starttime = starttime;
        this.endtime = endtime;
        this.renewTill = renewTill;
        this.srealm = srealm;
        this.sname = sname;
        this.caddr = caddr;
    }

    public KrbCredInfo(DerValue encoding) throws Asn1Exception, IOException {
        // A negative application tag means a bare SEQUENCE, because this type has no application
        // tag.
        DerInputStream in = KrbAsn1.getSequence(encoding, -1);
        key = new EncryptionKey(KrbAsn1.getField(in, 0, false));
        DerValue der;
        // Each probe consumes a field only if its tag comes next, so when prealm is missing, tag 2
        // is tried at the same position.
        if ((der = KrbAsn1.getField(in, 1, true)) != null)
            prealm = new Realm(der);
        if ((der = KrbAsn1.getField(in, 2, true)) != null)
            pname = new PrincipalName(der);
        if ((der = KrbAsn1.getField(in, 3, true)) != null)
            flags = new TicketFlags(der);
        if ((der = KrbAsn1.getField(in, 4, true)) != null)
            authtime = new KerberosTime(der);
        if ((der = KrbAsn1.getField(in, 5, true)) != null)
            starttime = new KerberosTime(der);
        if ((der = KrbAsn1.getField(in, 6, true)) != null)
            endtime = new KerberosTime(der);
        if ((der = KrbAsn1.getField(in, 7, true)) != null)
            renewTill = new KerberosTime(der);
        if ((der = KrbAsn1.getField(in, 8, true)) != null)
            srealm = new Realm(der);
        if ((der = KrbAsn1.getField(in, 9, true)) != null)
            sname = new PrincipalName(der);
        if ((der = KrbAsn1.getField(in, 10, true)) != null)
            caddr = new HostAddresses(der);
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        KrbAsn1.putField(out, 0, key.asn1Encode());
        // The null checks sit here rather than in putField because each field's asn1Encode needs a
        // non-null object; putField then drops the null results.
        KrbAsn1.putField(out, 1, (prealm == null) ? null : prealm.asn1Encode());
        KrbAsn1.putField(out, 2, (pname == null) ? null : pname.asn1Encode());
        KrbAsn1.putField(out, 3, (flags == null) ? null : flags.asn1Encode());
        KrbAsn1.putField(out, 4, (authtime == null) ? null : authtime.asn1Encode());
        KrbAsn1.putField(out, 5, (starttime == null) ? null : starttime.asn1Encode());
        KrbAsn1.putField(out, 6, (endtime == null) ? null : endtime.asn1Encode());
        KrbAsn1.putField(out, 7, (renewTill == null) ? null : renewTill.asn1Encode());
        KrbAsn1.putField(out, 8, (srealm == null) ? null : srealm.asn1Encode());
        KrbAsn1.putField(out, 9, (sname == null) ? null : sname.asn1Encode());
        KrbAsn1.putField(out, 10, (caddr == null) ? null : caddr.asn1Encode());
        // No application tag, mirroring getSequence(encoding, -1) in the decoder.
        return KrbAsn1.toSequence(out, -1);
    }
}
