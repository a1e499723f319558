/*
 * Converts an AP request between its fields and DER bytes. One constructor takes the options,
 * ticket and encrypted authenticator as given, and the other parses received bytes. asn1Encode
 * writes the same five tagged fields in schema order under application tag 14. The nested types
 * encode and decode themselves, while KrbAsn1 supplies the tagged-field and application-sequence
 * framing. The authenticator is only stored and returned, never decrypted here.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * An AP request (RFC 4120 5.5.1).
 * <xmp>
 * AP-REQ ::= [APPLICATION 14] SEQUENCE {
 *     pvno [0] INTEGER (5), msg-type [1] INTEGER (14),
 *     ap-options [2] APOptions, ticket [3] Ticket,
 *     authenticator [4] EncryptedData -- Authenticator
 * }
 * </xmp>
 */
public class APReq {

    private APOptions apOptions;
    private Ticket ticket;
    private EncryptedData authenticator;

    public APReq(APOptions options, Ticket ticket, EncryptedData authenticator) {
        this.apOptions = options;
        this.ticket = ticket;
        this.authenticator = authenticator;
    }

    public APReq(byte[] data) throws Asn1Exception, IOException {
        // Fields are read in tag order 0 to 4. If pvno is not 5 or msg-type is not 14, parsing
        // ends with Asn1Exception(906) before the options, ticket or authenticator are read.
        DerInputStream in = KrbAsn1.getSequence(new DerValue(data), 14);
        if (KrbAsn1.getInt(in, 0) != 5 || KrbAsn1.getInt(in, 1) != 14)
            throw new Asn1Exception(906);
        apOptions = new APOptions(KrbAsn1.getField(in, 2, false));
        ticket = new Ticket(KrbAsn1.getField(in, 3, false));
        authenticator = new EncryptedData(KrbAsn1.getField(in, 4, false));
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        // Version 5 and type 14 are written as constants, so an instance always encodes as an
        // AP-REQ. All three members must be non-null, since each is encoded without a check.
        KrbAsn1.putInt(out, 0, 5);
        KrbAsn1.putInt(out, 1, 14);
        KrbAsn1.putField(out, 2, apOptions.asn1Encode());
        KrbAsn1.putField(out, 3, ticket.asn1Encode());
        KrbAsn1.putField(out, 4, authenticator.asn1Encode());
        return KrbAsn1.toSequence(out, 14);
    }

    public APOptions getOptions() {
        return apOptions;
    }

    public Ticket getTicket() {
        return ticket;
    }

    public EncryptedData getEncryptedAuthenticator() {
        return authenticator;
    }
}
