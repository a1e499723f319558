/*
 * Reads the decrypted body of a TGS reply. It adds nothing, since EncKDCRepPart already picks tag
 * 26 or 25 from the encoding's own tag byte.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The decrypted part of a TGS reply:
 * EncTGSRepPart ::= [APPLICATION 26] EncKDCRepPart.
 */
public class EncTGSRepPart extends EncKDCRepPart {

    public EncTGSRepPart(DerValue encoding) throws Asn1Exception, IOException {
        super(encoding);
    }
}
