/*
 * Encodes authorization data as a SEQUENCE made of each entry's own encoding, concatenated in
 * array order. -1 is passed where other classes pass their application tag number. entries must be
 * non-null, and an empty array gives an empty SEQUENCE.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerOutputStream;

import java.io.IOException;

/**
 * Authorization data (RFC 4120 5.2.6):
 * AuthorizationData ::= SEQUENCE OF AuthorizationDataEntry.
 */
public class AuthorizationData {

    public AuthorizationDataEntry[] entries;

    public AuthorizationData(AuthorizationDataEntry[] entries) {
        this.entries = entries;
    }

    public byte[] asn1Encode() throws IOException {
        DerOutputStream out = new DerOutputStream();
        for (int i = 0; i < entries.length; i++)
            out.write(entries[i].asn1Encode());
        return KrbAsn1.toSequence(out, -1);
    }
}
