/*
 * Reads a decrypted ticket body into the client name and realm, session key, flags, times and
 * client addresses. Fields are read strictly in tag order. Fields that are not kept are still read
 * so the stream stays aligned. Reading stops after caddr at tag 9. The optional start time and
 * addresses stay null when absent, and there is no encoder.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The encrypted part of a ticket (RFC 4120 5.3), as a service reads it.
 * The transited encoding and the authorization data are skipped.
 * <xmp>
 * EncTicketPart ::= [APPLICATION 3] SEQUENCE {
 *     flags [0] TicketFlags, key [1] EncryptionKey, crealm [2] Realm,
 *     cname [3] PrincipalName, transited [4] TransitedEncoding,
 *     authtime [5] KerberosTime, starttime [6] KerberosTime OPTIONAL,
 *     endtime [7] KerberosTime, renew-till [8] KerberosTime OPTIONAL,
 *     caddr [9] HostAddresses OPTIONAL,
 *     authorization-data [10] AuthorizationData OPTIONAL
 * }
 * </xmp>
 */
public class EncTicketPart {

    private TicketFlags flags;
    private EncryptionKey key;
    private Realm crealm;
    private PrincipalName cname;
    private KerberosTime authtime;
    private KerberosTime starttime;
    private KerberosTime endtime;
    private HostAddresses caddr;

    public EncTicketPart(byte[] data) throws Asn1Exception, IOException {
        DerInputStream in = KrbAsn1.getSequence(new DerValue(data), 3);
        flags = new TicketFlags(KrbAsn1.getField(in, 0, false));
        key = new EncryptionKey(KrbAsn1.getField(in, 1, false));
        crealm = new Realm(KrbAsn1.getField(in, 2, false));
        cname = new PrincipalName(KrbAsn1.getField(in, 3, false));
        // The required transited field is read only to move past it; without this read, authtime
        // would be taken from tag 4's position.
        KrbAsn1.getField(in, 4, false);
        authtime = new KerberosTime(KrbAsn1.getField(in, 5, false));
        DerValue der = KrbAsn1.getField(in, 6, true);
        if (der != null)
            starttime = new KerberosTime(der);
        endtime = new KerberosTime(KrbAsn1.getField(in, 7, false));
        // renew-till is optional and dropped. The read is kept so that caddr at tag 9 comes next.
        KrbAsn1.getField(in, 8, true);
        der = KrbAsn1.getField(in, 9, true);
        if (der != null)
            caddr = new HostAddresses(der);
    }

    public TicketFlags getTicketFlags() {
        return flags;
    }

    public EncryptionKey getEncryptionKey() {
        return key;
    }

    public Realm getClientRealm() {
        return crealm;
    }

    public PrincipalName getClient() {
        return cname;
    }

    public KerberosTime getAuthTime() {
        return authtime;
    }

    public KerberosTime getStartTime() {
        return starttime;
    }

    public KerberosTime getEndTime() {
        return endtime;
    }

    public HostAddresses getClientAddresses() {
        return caddr;
    }
}
