/*
 * Builds and reads the encrypted part of a credential-forwarding message. The full constructor
 * stores every field for asn1Encode, which writes them under application tag 29 in this order:
 * ticket-info, then the optional nonce, timestamp, microseconds, sender address and one recipient
 * address. The byte constructor fills only ticketInfo and leaves the rest null, so re-encoding a
 * decoded instance carries only the ticket information.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Vector;

/**
 * The encrypted part of a KRB-CRED message (RFC 4120 5.8.1). Of the
 * recipient addresses the first is sent; a reader keeps only the ticket
 * information.
 * <xmp>
 * EncKrbCredPart ::= [APPLICATION 29] SEQUENCE {
 *     ticket-info [0] SEQUENCE OF KrbCredInfo, nonce [1] UInt32 OPTIONAL,
 *     timestamp [2] KerberosTime OPTIONAL, usec [3] Microseconds OPTIONAL,
 *     s-address [4] HostAddress OPTIONAL, r-address [5] HostAddress OPTIONAL
 * }
 * </xmp>
 */
public class EncKrbCredPart {

    public KrbCredInfo[] ticketInfo;
    private KerberosTime timeStamp;
    private Integer usec;
    private Integer nonce;
    private HostAddress sAddress;
    private HostAddresses rAddress;

    public EncKrbCredPart(KrbCredInfo[] ticketInfo, KerberosTime timeStamp,
            Integer usec, Integer nonce, HostAddress sAddress,
            HostAddresses rAddress) {
        this.ticketInfo = ticketInfo;
        this.timeStamp = timeStamp;
        this.usec = usec;
        this.nonce = nonce;
        this.sAddress = sAddress;
        this.rAddress = rAddress;
    }

    public EncKrbCredPart(byte[] data) throws Asn1Exception, IOException {
        DerInputStream in = KrbAsn1.getSequence(new DerValue(data), 29);
        // ticket-info is an untagged SEQUENCE inside explicit tag [0]. Each element is parsed by
        // KrbCredInfo until the inner stream is used up, so an empty sequence gives a zero-length
        // array.
        DerInputStream infos = KrbAsn1.getSequence(KrbAsn1.getField(in, 0, false), -1);
        Vector list = new Vector();
        while (infos.available() > 0)
            list.addElement(new KrbCredInfo(infos.getDerValue()));
        ticketInfo = new KrbCredInfo[list.size()];
        list.copyInto(ticketInfo);
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        DerOutputStream infos = new DerOutputStream();
        for (int i = 0; i < ticketInfo.length; i++)
            infos.write(ticketInfo[i].asn1Encode());
        KrbAsn1.putField(out, 0, KrbAsn1.toSequence(infos, -1));
        if (nonce != null)
            KrbAsn1.putInt(out, 1, nonce.intValue() & 0xffffffffL);
        KrbAsn1.putField(out, 2, (timeStamp == null) ? null : timeStamp.asn1Encode());
        if (usec != null)
            KrbAsn1.putInt(out, 3, usec.intValue());
        KrbAsn1.putField(out, 4, (sAddress == null) ? null : sAddress.asn1Encode());
        // Only the first address of rAddress is sent, turned into a single HostAddress because
        // r-address holds one address. A null or empty rAddress leaves tag 5 out.
        if (rAddress != null && rAddress.getInetAddresses().length > 0)
            KrbAsn1.putField(out, 5, new HostAddress(rAddress.getInetAddresses()[0]).asn1Encode());
        return KrbAsn1.toSequence(out, 29);
    }
}
