/*
 * Parses a TGS reply by handing the encoding and application tag 13 to the KDCRep constructor.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * A TGS reply: TGS-REP ::= [APPLICATION 13] KDC-REP.
 */
public class TGSRep extends KDCRep {

    public TGSRep(DerValue encoding) throws Asn1Exception, RealmException, IOException {
        super(encoding, 13);
    }
}
