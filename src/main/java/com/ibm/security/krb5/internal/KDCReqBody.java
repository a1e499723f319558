/*
 * Holds the parameters of an AS or TGS request body and encodes them. The getters expose what was
 * asked for. asn1Encode writes fields in tag order and includes each optional one only when it is
 * non-null. kdcOptions, realm, till and eType are dereferenced without a check, so they must be
 * set.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;

/**
 * The body of a KDC request (RFC 4120 5.4.1). The client name is kept for
 * the checks of the reply; it is sent in AS requests only.
 * <xmp>
 * KDC-REQ-BODY ::= SEQUENCE {
 *     kdc-options [0] KDCOptions, cname [1] PrincipalName OPTIONAL,
 *     realm [2] Realm, sname [3] PrincipalName OPTIONAL,
 *     from [4] KerberosTime OPTIONAL, till [5] KerberosTime,
 *     rtime [6] KerberosTime OPTIONAL, nonce [7] UInt32,
 *     etype [8] SEQUENCE OF Int32, addresses [9] HostAddresses OPTIONAL,
 *     enc-authorization-data [10] EncryptedData OPTIONAL,
 *     additional-tickets [11] SEQUENCE OF Ticket OPTIONAL
 * }
 * </xmp>
 */
public class KDCReqBody {

    private KDCOptions kdcOptions;
    private PrincipalName cname;
    private Realm realm;
    private PrincipalName sname;
    private KerberosTime from;
    private KerberosTime till;
    private KerberosTime rtime;
    private int nonce;
    private int[] eType;
    private HostAddresses addresses;
    private EncryptedData encAuthorizationData;
    private Ticket[] additionalTickets;

    public KDCReqBody(KDCOptions options, PrincipalName cname, Realm realm,
            PrincipalName sname, KerberosTime from, KerberosTime till,
            KerberosTime rtime, int nonce, int[] eType, HostAddresses addresses,
            EncryptedData encAuthorizationData, Ticket[] additionalTickets) {
        this.kdcOptions = options;
        this.cname = cname;
        this.realm = realm;
        this.sname = sname;
        this.from = from;
        this.till = till;
        this.rtime = rtime;
        this.nonce = nonce;
        this.eType = eType;
        this.addresses = addresses;
        this.encAuthorizationData = encAuthorizationData;
        this.additionalTickets = additionalTickets;
    }

    /**
     * Encodes the body for a request of the given message type (10 AS,
     * 12 TGS).
     */
    public byte[] asn1Encode(int msgType) throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        KrbAsn1.putField(out, 0, kdcOptions.asn1Encode());
        // The client name is sent only for message type 10. A TGS body (12) leaves it out even
        // when cname is set.
        if (msgType == 10 && cname != null)
            KrbAsn1.putField(out, 1, cname.asn1Encode());
        KrbAsn1.putField(out, 2, realm.asn1Encode());
        if (sname != null)
            KrbAsn1.putField(out, 3, sname.asn1Encode());
        if (from != null)
            KrbAsn1.putField(out, 4, from.asn1Encode());
        KrbAsn1.putField(out, 5, till.asn1Encode());
        if (rtime != null)
            KrbAsn1.putField(out, 6, rtime.asn1Encode());
        // The nonce is masked to an unsigned UInt32, so an int of -5 is sent as 4294967291.
        KrbAsn1.putInt(out, 7, nonce & 0xffffffffL);
        // Each encryption type becomes a plain INTEGER, kept in array order, inside a SEQUENCE
        // under [8]. An empty array sends an empty SEQUENCE.
        DerOutputStream types = new DerOutputStream();
        for (int i = 0; i < eType.length; i++)
            types.putInteger(java.math.BigInteger.valueOf(eType[i]));
        KrbAsn1.putField(out, 8, KrbAsn1.toSequence(types, -1));
        if (addresses != null)
            KrbAsn1.putField(out, 9, addresses.asn1Encode());
        if (encAuthorizationData != null)
            KrbAsn1.putField(out, 10, encAuthorizationData.asn1Encode());
        // additional-tickets is a SEQUENCE of full Ticket encodings under [11]. It is written only
        // when the array is non-null.
        if (additionalTickets != null) {
            DerOutputStream tickets = new DerOutputStream();
            for (int i = 0; i < additionalTickets.length; i++)
                tickets.write(additionalTickets[i].asn1Encode());
            KrbAsn1.putField(out, 11, KrbAsn1.toSequence(tickets, -1));
        }
        // The body has no application tag, so -1 is passed.
        return KrbAsn1.toSequence(out, -1);
    }

    public KDCOptions getOptions() {
        return kdcOptions;
    }

    public PrincipalName getClient() {
        return cname;
    }

    public Realm getRealm() {
        return realm;
    }

    public PrincipalName getServer() {
        return sname;
    }

    public KerberosTime getStartTime() {
        return from;
    }

    public KerberosTime getEndTime() {
        return till;
    }

    public KerberosTime getRenewableTillTime() {
        return rtime;
    }

    public HostAddresses getAddresses() {
        return addresses;
    }
}
