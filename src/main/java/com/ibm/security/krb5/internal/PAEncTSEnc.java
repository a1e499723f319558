/*
 * Captures the current time at construction and encodes it as a PA-ENC-TS-ENC sequence, to be
 * encrypted as a PA-ENC-TIMESTAMP value.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerOutputStream;

import java.io.IOException;

/**
 * The time stamp of PA-ENC-TIMESTAMP (RFC 4120 5.2.7.2), taken when it is
 * created.
 * <xmp>
 * PA-ENC-TS-ENC ::= SEQUENCE {
 *     patimestamp [0] KerberosTime, pausec [1] Microseconds OPTIONAL
 * }
 * </xmp>
 */
public class PAEncTSEnc {

    private KerberosTime pATimeStamp;

    public PAEncTSEnc() {
        pATimeStamp = new KerberosTime(true);
    }

    public byte[] asn1Encode() throws IOException {
        DerOutputStream out = new DerOutputStream();
        KrbAsn1.putField(out, 0, pATimeStamp.asn1Encode());
        // pausec is always written: a time ending in 250 ms gives 250000.
        KrbAsn1.putInt(out, 1, pATimeStamp.getMicroSeconds());
        return KrbAsn1.toSequence(out, -1);
    }
}
