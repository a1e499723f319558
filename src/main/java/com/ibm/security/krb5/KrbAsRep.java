/*
 * Parses the KDC's answer to an AS request, taking the raw bytes, the client's key and the
 * request. An error message becomes a thrown KrbException. A reply has its encrypted part
 * decrypted with the key, parsed and attached to the reply, and the whole reply is checked against
 * the request by ReplyVerifier before Credentials are built from the ticket and the decrypted
 * part.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.ASReq;
import com.ibm.security.krb5.internal.EncKDCRepPart;
import com.ibm.security.krb5.internal.KDCRep;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.ccache.Credential;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The reply to a KRB_AS_REQ. A KRB-ERROR from the KDC is thrown as a
 * KrbException with the KDC's error code; an AS-REP (RFC 4120 5.4.2) is
 * decrypted with the client's key, checked against the request and made
 * into credentials.
 */
public class KrbAsRep extends ReplyVerifier {
    private KDCRep rep;
    private Credentials creds;

    KrbAsRep(byte[] ibuf, EncryptionKey key, KrbAsReq asReq)
            throws KrbException, IOException {
        DerValue encoding = new DerValue(ibuf);
        ASReq req = asReq.getAsReq();
        try {
            // 11 is the AS-REP message type; if this decode fails, the same bytes are decoded
            // again as a KRB-ERROR.
            rep = new KDCRep(encoding, 11);
        } catch (Asn1Exception ae) {
            KRBError err = new KRBError(encoding);
            // Without error text, the exception carries only the KDC's code.
            if (err.eText == null)
                throw new KrbException(err.errorCode);
            throw new KrbException(err.errorCode, err.eText, true);
        }

        // a key of another type is refused as the key loops expect
        if (key.getEType() != rep.encPart.getEType())
            throw new KrbCryptoException("the reply is encrypted with type "
                    + rep.encPart.getEType() + ", the key is of type " + key.getEType(), true);
        // Key usage 3 is the usage of the AS-REP encrypted part.
        byte[] temp = rep.encPart.decrypt(key, 3);
        EncKDCRepPart part = new EncKDCRepPart(new DerValue(rep.encPart.reset(temp, true)));

        // the server name takes the realm of the ticket
        rep.ticket.getServer().setRealm(rep.ticket.getRealm());
        rep.encKDCRepPart = part;

        // The credentials below are built only after the reply has passed verification; a failure
        // throws out of the constructor.
        ReplyVerifier.verifyReply(req, rep);

        creds = new Credentials(rep.ticket, req.getRequestBody().getClient(),
                rep.ticket.getServer(), part.key, part.flags, part.authtime,
                part.starttime, part.endtime, part.renewTill, part.caddr);
    }

    public Credentials getCreds() {
        return creds;
    }

    /**
     * Returns the credentials as an entry of a credentials cache.
     */
    public Credential setCredentials() {
        // Built from the full decoded reply rather than from creds.
        return new Credential(rep, null);
    }
}
