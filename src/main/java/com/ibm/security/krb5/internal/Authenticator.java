/*
 * Holds a client's authenticator and converts it to and from DER under application tag 2. Optional
 * fields (checksum, subkey, sequence number, authorization data) are encoded only when non-null.
 * The byte constructor reads tags 0 through 7 in order and leaves each absent optional member
 * null. Authorization data is not read, so an instance built from bytes re-encodes without tag 8.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The authenticator of an AP request (RFC 4120 5.5.1).
 * <xmp>
 * Authenticator ::= [APPLICATION 2] SEQUENCE {
 *     authenticator-vno [0] INTEGER (5), crealm [1] Realm,
 *     cname [2] PrincipalName, cksum [3] Checksum OPTIONAL,
 *     cusec [4] Microseconds, ctime [5] KerberosTime,
 *     subkey [6] EncryptionKey OPTIONAL, seq-number [7] UInt32 OPTIONAL,
 *     authorization-data [8] AuthorizationData OPTIONAL
 * }
 * </xmp>
 */
public class Authenticator {

    private Realm crealm;
    private PrincipalName cname;
    private Checksum cksum;
    private int cusec;
    private KerberosTime ctime;
    private EncryptionKey subKey;
    private Integer seqNumber;
    private AuthorizationData authorizationData;

    public Authenticator(Realm crealm, PrincipalName cname, Checksum cksum,
            int cusec, KerberosTime ctime, EncryptionKey subKey,
            Integer seqNumber, AuthorizationData authorizationData) {
        this.crealm = crealm;
        this.cname = cname;
        this.cksum = cksum;
        this.cusec = cusec;
        this.ctime = ctime;
        this.subKey = subKey;
        this.seqNumber = seqNumber;
        this.authorizationData = authorizationData;
    }

    public Authenticator(byte[] data) throws Asn1Exception, IOException {
        // The version must be 5, otherwise Asn1Exception(906). A getField call with true reads an
        // optional field, and the null check below leaves the member unset when it is absent.
        DerInputStream in = KrbAsn1.getSequence(new DerValue(data), 2);
        if (KrbAsn1.getInt(in, 0) != 5)
            throw new Asn1Exception(906);
        crealm = new Realm(KrbAsn1.getField(in, 1, false));
        cname = new PrincipalName(KrbAsn1.getField(in, 2, false));
        DerValue der = KrbAsn1.getField(in, 3, true);
        if (der != null)
            cksum = new Checksum(der);
        cusec = KrbAsn1.getInt(in, 4);
        ctime = new KerberosTime(KrbAsn1.getField(in, 5, false));
        der = KrbAsn1.getField(in, 6, true);
        if (der != null)
            subKey = new EncryptionKey(der);
        // getInteger yields an Integer to match the nullable field, which asn1Encode tests before
        // writing tag 7.
        seqNumber = KrbAsn1.getInteger(in, 7);
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        KrbAsn1.putInt(out, 0, 5);
        KrbAsn1.putField(out, 1, crealm.asn1Encode());
        KrbAsn1.putField(out, 2, cname.asn1Encode());
        if (cksum != null)
            KrbAsn1.putField(out, 3, cksum.asn1Encode());
        KrbAsn1.putInt(out, 4, cusec);
        KrbAsn1.putField(out, 5, ctime.asn1Encode());
        if (subKey != null)
            KrbAsn1.putField(out, 6, subKey.asn1Encode());
        if (seqNumber != null)
            KrbAsn1.putInt(out, 7, seqNumber.intValue() & 0xffffffffL);
        if (authorizationData != null)
            KrbAsn1.putField(out, 8, authorizationData.asn1Encode());
        return KrbAsn1.toSequence(out, 2);
    }

    public Realm getRealm() {
        return crealm;
    }

    public PrincipalName getClient() {
        return cname;
    }

    public Checksum getChecksum() {
        return cksum;
    }

    /**
     * Boxes the primitive cusec afresh on each call. Tag 4 is required, so this never returns
     * null.
     */
    public Integer getMicroSeconds() {
        return new Integer(cusec);
    }

    public KerberosTime getTime() {
        return ctime;
    }

    public EncryptionKey getSubKey() {
        return subKey;
    }

    public Integer getSeqNumber() {
        return seqNumber;
    }
}
