/*
 * Holds an AP-REP as its encrypted part alone. Decoding reads the application-15 SEQUENCE,
 * requires protocol version 5 and message type 15, and keeps field 2; encoding writes those same
 * constants back, so only encPart varies between messages.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * An AP reply (RFC 4120 5.5.2).
 * <xmp>
 * AP-REP ::= [APPLICATION 15] SEQUENCE {
 *     pvno [0] INTEGER (5), msg-type [1] INTEGER (15),
 *     enc-part [2] EncryptedData -- EncAPRepPart
 * }
 * </xmp>
 */
public class APRep {

    public EncryptedData encPart;

    public APRep(EncryptedData encPart) {
        this.encPart = encPart;
    }

    public APRep(byte[] data) throws Asn1Exception, IOException {
        // 15 is the APPLICATION tag of AP-REP.
        DerInputStream in = KrbAsn1.getSequence(new DerValue(data), 15);
        // Fields are read in order, version (5) first and then message type (15); any other value
        // of either fails with code 906.
        if (KrbAsn1.getInt(in, 0) != 5 || KrbAsn1.getInt(in, 1) != 15)
            throw new Asn1Exception(906);
        encPart = new EncryptedData(KrbAsn1.getField(in, 2, false));
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        KrbAsn1.putInt(out, 0, 5);
        KrbAsn1.putInt(out, 1, 15);
        KrbAsn1.putField(out, 2, encPart.asn1Encode());
        // The SEQUENCE is wrapped in APPLICATION 15, which matches what the decoding constructor
        // expects.
        return KrbAsn1.toSequence(out, 15);
    }
}
