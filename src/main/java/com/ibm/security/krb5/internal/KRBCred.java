/*
 * Converts a KRB-CRED message between its DER bytes and a list of tickets plus the still encrypted
 * credential part. The byte constructor checks the framing and version, then parses each ticket in
 * turn and then the encrypted part. asn1Encode writes the same fields back in tag order.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Vector;

/**
 * A message forwarding credentials (RFC 4120 5.8.1).
 * <xmp>
 * KRB-CRED ::= [APPLICATION 22] SEQUENCE {
 *     pvno [0] INTEGER (5), msg-type [1] INTEGER (22),
 *     tickets [2] SEQUENCE OF Ticket,
 *     enc-part [3] EncryptedData -- EncKrbCredPart
 * }
 * </xmp>
 */
public class KRBCred {

    public Ticket[] tickets;
    public EncryptedData encPart;

    public KRBCred(Ticket[] tickets, EncryptedData encPart) {
        this.tickets = tickets;
        this.encPart = encPart;
    }

    public KRBCred(byte[] data) throws Asn1Exception, IOException {
        DerInputStream in = KrbAsn1.getSequence(new DerValue(data), 22);
        if (KrbAsn1.getInt(in, 0) != 5 || KrbAsn1.getInt(in, 1) != 22)
            throw new Asn1Exception(906);
        // An empty tickets sequence yields a zero-length array, not null.
        DerInputStream list = KrbAsn1.getSequence(KrbAsn1.getField(in, 2, false), -1);
        Vector v = new Vector();
        while (list.available() > 0)
            v.addElement(new Ticket(list.getDerValue()));
        tickets = new Ticket[v.size()];
        v.copyInto(tickets);
        encPart = new EncryptedData(KrbAsn1.getField(in, 3, false));
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        KrbAsn1.putInt(out, 0, 5);
        KrbAsn1.putInt(out, 1, 22);
        DerOutputStream list = new DerOutputStream();
        for (int i = 0; i < tickets.length; i++)
            list.write(tickets[i].asn1Encode());
        // The ticket list is wrapped as a plain SEQUENCE (a negative application tag) before the
        // explicit [2] tag is added.
        KrbAsn1.putField(out, 2, KrbAsn1.toSequence(list, -1));
        KrbAsn1.putField(out, 3, encPart.asn1Encode());
        return KrbAsn1.toSequence(out, 22);
    }
}
