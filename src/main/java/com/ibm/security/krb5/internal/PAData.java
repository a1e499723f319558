/*
 * Pairs a pre-authentication type with its already encoded value and writes them as a PA-DATA
 * sequence; nothing here decodes.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerOutputStream;

import java.io.IOException;

/**
 * Pre-authentication data (RFC 4120 5.2.7), e.g. type 1 (PA-TGS-REQ) or
 * 2 (PA-ENC-TIMESTAMP).
 * <xmp>
 * PA-DATA ::= SEQUENCE {
 *     padata-type [1] Int32, padata-value [2] OCTET STRING
 * }
 * </xmp>
 */
public class PAData {

    private int pADataType;
    private byte[] pADataValue;

    public PAData(int type, byte[] value) {
        pADataType = type;
        pADataValue = value;
    }

    public byte[] asn1Encode() throws IOException {
        DerOutputStream out = new DerOutputStream();
        KrbAsn1.putInt(out, 1, pADataType);
        DerOutputStream value = new DerOutputStream();
        // The value bytes are opaque here; they are only wrapped as an OCTET STRING before the [2]
        // tag is added.
        value.putOctetString(pADataValue);
        KrbAsn1.putField(out, 2, value.toByteArray());
        return KrbAsn1.toSequence(out, -1);
    }
}
