/*
 * Parses the envelope of an AS or TGS reply. The caller passes the expected message type, which
 * serves as both the application tag and the required msg-type value. The encrypted part is kept
 * as EncryptedData. encKDCRepPart stays null here until the code that decrypts encPart stores its
 * result.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * A KDC reply (RFC 4120 5.4.2), message type 11 (AS) or 13 (TGS). The
 * decrypted enc-part is set into <code>encKDCRepPart</code> by its reader.
 * <xmp>
 * KDC-REP ::= SEQUENCE {
 *     pvno [0] INTEGER (5), msg-type [1] INTEGER,
 *     padata [2] SEQUENCE OF PA-DATA OPTIONAL, crealm [3] Realm,
 *     cname [4] PrincipalName, ticket [5] Ticket, enc-part [6] EncryptedData
 * }
 * </xmp>
 */
public class KDCRep {

    public PrincipalName cname;
    public Ticket ticket;
    public EncryptedData encPart;
    public EncKDCRepPart encKDCRepPart;

    /**
     * Reads a reply of the given message type; the client name takes the
     * client realm.
     */
    public KDCRep(DerValue encoding, int msgType)
            throws Asn1Exception, RealmException, IOException {
        DerInputStream in = KrbAsn1.getSequence(encoding, msgType);
        // pvno must be 5 and msg-type must equal the expected type, otherwise Asn1Exception(906).
        if (KrbAsn1.getInt(in, 0) != 5 || KrbAsn1.getInt(in, 1) != msgType)
            throw new Asn1Exception(906);
        // padata is optional and is read only to move past it.
        KrbAsn1.getField(in, 2, true);
        Realm crealm = new Realm(KrbAsn1.getField(in, 3, false));
        cname = new PrincipalName(KrbAsn1.getField(in, 4, false));
        ticket = new Ticket(KrbAsn1.getField(in, 5, false));
        encPart = new EncryptedData(KrbAsn1.getField(in, 6, false));
        // The client realm is attached to cname, so the name returned to callers carries its
        // realm.
        cname.setRealm(crealm);
    }
}
