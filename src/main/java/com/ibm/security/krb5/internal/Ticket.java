/*
 * Holds a Kerberos ticket as its realm, server name and still encrypted part, read from and
 * written to DER under application tag 1. Decoding checks that the version is 5 and requires all
 * three fields in tag order; encoding writes them back the same way. The getters return the stored
 * objects themselves.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * A Kerberos ticket (RFC 4120 5.3).
 * <xmp>
 * Ticket ::= [APPLICATION 1] SEQUENCE {
 *     tkt-vno  [0] INTEGER (5),
 *     realm    [1] Realm,
 *     sname    [2] PrincipalName,
 *     enc-part [3] EncryptedData -- EncTicketPart
 * }
 * </xmp>
 */
public class Ticket {

    private Realm realm;
    private PrincipalName sname;
    private EncryptedData encPart;

    public Ticket(byte[] data) throws Asn1Exception, IOException {
        this(new DerValue(data));
    }

    public Ticket(DerValue encoding) throws Asn1Exception, IOException {
        DerInputStream in = KrbAsn1.getSequence(encoding, 1);
        // Any ticket version other than 5 is rejected before the other fields are read.
        if (KrbAsn1.getInt(in, 0) != 5)
            throw new Asn1Exception(906);
        realm = new Realm(KrbAsn1.getField(in, 1, false));
        sname = new PrincipalName(KrbAsn1.getField(in, 2, false));
        encPart = new EncryptedData(KrbAsn1.getField(in, 3, false));
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        KrbAsn1.putInt(out, 0, 5);
        KrbAsn1.putField(out, 1, realm.asn1Encode());
        KrbAsn1.putField(out, 2, sname.asn1Encode());
        KrbAsn1.putField(out, 3, encPart.asn1Encode());
        // Application tag 1 is what the decoder checks, so an encoded ticket parses back through
        // Ticket(byte[]).
        return KrbAsn1.toSequence(out, 1);
    }

    public Realm getRealm() {
        return realm;
    }

    public PrincipalName getServer() {
        return sname;
    }

    public EncryptedData getEncryptedPart() {
        return encPart;
    }
}
