/*
 * Encodes one authorization entry as a two-field SEQUENCE. ad-type goes in explicit tag [0];
 * ad-data is wrapped first in an OCTET STRING and then in explicit tag [1]. There is no decoder,
 * and the public fields are encoded as they stand.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerOutputStream;

import java.io.IOException;

/**
 * One element of AuthorizationData (RFC 4120 5.2.6):
 * SEQUENCE { ad-type [0] Int32, ad-data [1] OCTET STRING }.
 */
public class AuthorizationDataEntry {

    public int adType;
    public byte[] adData;

    public AuthorizationDataEntry(int type, byte[] data) {
        adType = type;
        adData = data;
    }

    public byte[] asn1Encode() throws IOException {
        DerOutputStream out = new DerOutputStream();
        KrbAsn1.putInt(out, 0, adType);
        // The octet string is built in its own stream because putField takes finished DER bytes as
        // the contents of the tagged field.
        DerOutputStream data = new DerOutputStream();
        data.putOctetString(adData);
        KrbAsn1.putField(out, 1, data.toByteArray());
        return KrbAsn1.toSequence(out, -1);
    }
}
