/*
 * Holds the decrypted body of an AP reply: the client's time and microseconds, plus an optional
 * subkey and sequence number. It converts this to and from DER under application tag 27. There is
 * no version field, so decoding checks only the application tag through getSequence. Optional
 * members stay null when absent and are left out of the encoding.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The encrypted part of an AP reply (RFC 4120 5.5.2).
 * <xmp>
 * EncAPRepPart ::= [APPLICATION 27] SEQUENCE {
 *     ctime [0] KerberosTime, cusec [1] Microseconds,
 *     subkey [2] EncryptionKey OPTIONAL, seq-number [3] UInt32 OPTIONAL
 * }
 * </xmp>
 */
public class EncAPRepPart {

    private KerberosTime ctime;
    private int cusec;
    private EncryptionKey subKey;
    private Integer seqNumber;

    public EncAPRepPart(KerberosTime ctime, int cusec, EncryptionKey subKey,
            Integer seqNumber) {
        this.ctime = ctime;
        this.cusec = cusec;
        this.subKey = subKey;
        this.seqNumber = seqNumber;
    }

    public EncAPRepPart(byte[] data) throws Asn1Exception, IOException {
        DerInputStream in = KrbAsn1.getSequence(new DerValue(data), 27);
        ctime = new KerberosTime(KrbAsn1.getField(in, 0, false));
        cusec = KrbAsn1.getInt(in, 1);
        DerValue der = KrbAsn1.getField(in, 2, true);
        if (der != null)
            subKey = new EncryptionKey(der);
        // getInteger yields an Integer to match the nullable field, which asn1Encode tests before
        // writing tag 3.
        seqNumber = KrbAsn1.getInteger(in, 3);
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        KrbAsn1.putField(out, 0, ctime.asn1Encode());
        KrbAsn1.putInt(out, 1, cusec);
        if (subKey != null)
            KrbAsn1.putField(out, 2, subKey.asn1Encode());
        if (seqNumber != null)
            KrbAsn1.putInt(out, 3, seqNumber.intValue() & 0xffffffffL);
        return KrbAsn1.toSequence(out, 27);
    }

    public KerberosTime getTime() {
        return ctime;
    }

    /**
     * Boxes the always-present cusec afresh on each call.
     */
    public Integer getMicroSeconds() {
        return new Integer(cusec);
    }

    public EncryptionKey getSubKey() {
        return subKey;
    }

    public Integer getSeqNumber() {
        return seqNumber;
    }
}
