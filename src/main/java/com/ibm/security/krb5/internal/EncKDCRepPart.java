/*
 * Reads the decrypted body of an AS or TGS reply into public fields. Fields are read strictly in
 * tag order. last-req, the nonce and key-expiration are read and discarded. The optional
 * starttime, renewTill and caddr stay null when absent. There is no encoder, so the class serves
 * only received data.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The decrypted part of a KDC reply (RFC 4120 5.4.2). Some KDCs send
 * EncTGSRepPart (application tag 26) in AS replies too, so both tags are
 * read; the last-req and key-expiration fields are skipped.
 * <xmp>
 * EncKDCRepPart ::= SEQUENCE {
 *     key [0] EncryptionKey, last-req [1] LastReq, nonce [2] UInt32,
 *     key-expiration [3] KerberosTime OPTIONAL, flags [4] TicketFlags,
 *     authtime [5] KerberosTime, starttime [6] KerberosTime OPTIONAL,
 *     endtime [7] KerberosTime, renew-till [8] KerberosTime OPTIONAL,
 *     srealm [9] Realm, sname [10] PrincipalName,
 *     caddr [11] HostAddresses OPTIONAL
 * }
 * </xmp>
 */
public class EncKDCRepPart {

    public EncryptionKey key;
    public TicketFlags flags;
    public KerberosTime authtime;
    public KerberosTime starttime;
    public KerberosTime endtime;
    public KerberosTime renewTill;
    public Realm srealm;
    public PrincipalName sname;
    public HostAddresses caddr;

    public EncKDCRepPart(DerValue encoding) throws Asn1Exception, IOException {
        // The tag is masked to its low byte and compared with 0x7A, the DER identifier of a
        // constructed [APPLICATION 26] (0x60 | 26). Any other tag is read as application tag 25.
        int tag = encoding.getTag() & 0xff;
        DerInputStream in = KrbAsn1.getSequence(encoding, (tag == 0x7A) ? 26 : 25);
        key = new EncryptionKey(KrbAsn1.getField(in, 0, false));
        // These reads move the stream past last-req, the nonce and the optional key-expiration.
        // They must stay, or every later field would be read from the wrong position.
        KrbAsn1.getField(in, 1, false);
        KrbAsn1.getInt(in, 2);
        KrbAsn1.getField(in, 3, true);
        flags = new TicketFlags(KrbAsn1.getField(in, 4, false));
        authtime = new KerberosTime(KrbAsn1.getField(in, 5, false));
        DerValue der = KrbAsn1.getField(in, 6, true);
        if (der != null)
            starttime = new KerberosTime(der);
        endtime = new KerberosTime(KrbAsn1.getField(in, 7, false));
        der = KrbAsn1.getField(in, 8, true);
        if (der != null)
            renewTill = new KerberosTime(der);
        srealm = new Realm(KrbAsn1.getField(in, 9, false));
        sname = new PrincipalName(KrbAsn1.getField(in, 10, false));
        der = KrbAsn1.getField(in, 11, true);
        if (der != null)
            caddr = new HostAddresses(der);
    }
}
