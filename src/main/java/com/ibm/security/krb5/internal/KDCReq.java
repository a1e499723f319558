/*
 * Encodes an AS or TGS request. msgType supplies the application tag and the msg-type value, and
 * it tells KDCReqBody which fields to include. The explicit tags here start at 1, not 0, as in the
 * schema. There is no decoder.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;

/**
 * A KDC request (RFC 4120 5.4.1), message type 10 (AS) or 12 (TGS).
 * <xmp>
 * KDC-REQ ::= SEQUENCE {
 *     pvno [1] INTEGER (5), msg-type [2] INTEGER,
 *     padata [3] SEQUENCE OF PA-DATA OPTIONAL, req-body [4] KDC-REQ-BODY
 * }
 * </xmp>
 */
public class KDCReq {

    private int msgType;
    private PAData[] pAData;
    private KDCReqBody reqBody;

    public KDCReq(PAData[] pAData, KDCReqBody reqBody, int msgType) {
        this.pAData = pAData;
        this.reqBody = reqBody;
        this.msgType = msgType;
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        KrbAsn1.putInt(out, 1, 5);
        KrbAsn1.putInt(out, 2, msgType);
        if (pAData != null) {
            DerOutputStream pa = new DerOutputStream();
            for (int i = 0; i < pAData.length; i++)
                pa.write(pAData[i].asn1Encode());
            // PA-DATA entries are wrapped in a SEQUENCE under [3]. A null array leaves the field
            // out, while an empty array sends an empty SEQUENCE.
            KrbAsn1.putField(out, 3, KrbAsn1.toSequence(pa, -1));
        }
        KrbAsn1.putField(out, 4, reqBody.asn1Encode(msgType));
        return KrbAsn1.toSequence(out, msgType);
    }

    public KDCReqBody getRequestBody() {
        return reqBody;
    }
}
