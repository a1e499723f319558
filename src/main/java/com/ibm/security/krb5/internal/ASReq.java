/*
 * Builds an AS request by passing message type 10 to the KDCReq encoding it shares with TGS
 * requests.
 */
package com.ibm.security.krb5.internal;

/**
 * An AS request: AS-REQ ::= [APPLICATION 10] KDC-REQ.
 */
public class ASReq extends KDCReq {

    public ASReq(PAData[] pAData, KDCReqBody reqBody) {
        super(pAData, reqBody, 10);
    }
}
