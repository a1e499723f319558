/*
 * Holds a KRB-ERROR message and converts it to and from DER. The byte constructor delegates to the
 * DerValue one, which checks application tag 30 and the version and type, then reads the fields
 * strictly in tag order, turning absent optional fields into nulls. asn1Encode writes the fields
 * back in the same order and leaves out every null optional field, so a decoded error re-encodes
 * to the same set of fields. Callers read the public error code, realm, server name and text.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * A Kerberos error message (RFC 4120 5.9.1).
 * <xmp>
 * KRB-ERROR ::= [APPLICATION 30] SEQUENCE {
 *     pvno [0] INTEGER (5), msg-type [1] INTEGER (30),
 *     ctime [2] KerberosTime OPTIONAL, cusec [3] Microseconds OPTIONAL,
 *     stime [4] KerberosTime, susec [5] Microseconds,
 *     error-code [6] Int32, crealm [7] Realm OPTIONAL,
 *     cname [8] PrincipalName OPTIONAL, realm [9] Realm,
 *     sname [10] PrincipalName, e-text [11] KerberosString OPTIONAL,
 *     e-data [12] OCTET STRING OPTIONAL
 * }
 * </xmp>
 */
public class KRBError {

    private KerberosTime cTime;
    private Integer cuSec;
    private KerberosTime sTime;
    private Integer suSec;
    public int errorCode;
    private Realm crealm;
    private PrincipalName cname;
    public Realm realm;
    public PrincipalName sname;
    public String eText;
    private byte[] eData;

    /**
     * Creates an error in answer to a request with the given AP options
     * (not part of the message).
     */
    public KRBError(APOptions apOptions, KerberosTime cTime, Integer cuSec,
            KerberosTime sTime, Integer suSec, int errorCode, Realm crealm,
            PrincipalName cname, Realm realm, PrincipalName sname,
            String eText, byte[] eData) {
        // Nothing is checked here; asn1Encode writes sTime, suSec, realm and sname
        // unconditionally, so they must be non-null before encoding.
        this.cTime = cTime;
        this.cuSec = cuSec;
        this.sTime = sTime;
        this.suSec = suSec;
        this.errorCode = errorCode;
        this.crealm = crealm;
        this.cname = cname;
        this.realm = realm;
        this.sname = sname;
        this.eText = eText;
        this.eData = eData;
    }

    public KRBError(byte[] data) throws Asn1Exception, IOException {
        this(new DerValue(data));
    }

    public KRBError(DerValue encoding) throws Asn1Exception, IOException {
        DerInputStream in = KrbAsn1.getSequence(encoding, 30);
        if (KrbAsn1.getInt(in, 0) != 5 || KrbAsn1.getInt(in, 1) != 30)
            throw new Asn1Exception(906);
        // Optional fields are probed with getField(..., true), which returns null without
        // consuming anything when the next tag differs, so the following field is still read from
        // the right position.
        DerValue der = KrbAsn1.getField(in, 2, true);
        if (der != null)
            cTime = new KerberosTime(der);
        cuSec = KrbAsn1.getInteger(in, 3);
        sTime = new KerberosTime(KrbAsn1.getField(in, 4, false));
        // Unlike cuSec, the server microseconds are required, so a missing [5] throws instead of
        // leaving null.
        suSec = new Integer(KrbAsn1.getInt(in, 5));
        errorCode = KrbAsn1.getInt(in, 6);
        der = KrbAsn1.getField(in, 7, true);
        if (der != null)
            crealm = new Realm(der);
        der = KrbAsn1.getField(in, 8, true);
        if (der != null)
            cname = new PrincipalName(der);
        realm = new Realm(KrbAsn1.getField(in, 9, false));
        sname = new PrincipalName(KrbAsn1.getField(in, 10, false));
        der = KrbAsn1.getField(in, 11, true);
        if (der != null)
            eText = der.getGeneralString();
        der = KrbAsn1.getField(in, 12, true);
        if (der != null)
            eData = der.getOctetString();
    }

    public byte[] asn1Encode() throws IOException {
        DerOutputStream out = new DerOutputStream();
        KrbAsn1.putInt(out, 0, 5);
        KrbAsn1.putInt(out, 1, 30);
        // The puts must follow the tag numbers, because the decoder accepts fields only in
        // ascending order.
        if (cTime != null)
            KrbAsn1.putField(out, 2, cTime.asn1Encode());
        if (cuSec != null)
            KrbAsn1.putInt(out, 3, cuSec.intValue());
        KrbAsn1.putField(out, 4, sTime.asn1Encode());
        KrbAsn1.putInt(out, 5, suSec.intValue());
        KrbAsn1.putInt(out, 6, errorCode);
        if (crealm != null)
            KrbAsn1.putField(out, 7, crealm.asn1Encode());
        if (cname != null)
            KrbAsn1.putField(out, 8, cname.asn1Encode());
        KrbAsn1.putField(out, 9, realm.asn1Encode());
        KrbAsn1.putField(out, 10, sname.asn1Encode());
        // eData gets a new buffer below so that its encoding does not contain the e-text bytes
        // written into this one.
        DerOutputStream der = new DerOutputStream();
        if (eText != null) {
            der.putGeneralString(eText);
            KrbAsn1.putField(out, 11, der.toByteArray());
        }
        if (eData != null) {
            der = new DerOutputStream();
            der.putOctetString(eData);
            KrbAsn1.putField(out, 12, der.toByteArray());
        }
        return KrbAsn1.toSequence(out, 30);
    }
}
