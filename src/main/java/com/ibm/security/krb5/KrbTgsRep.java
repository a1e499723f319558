/*
 * Turns the KDC's answer to a ticket-granting request into credentials. The bytes are first
 * decoded as a TGS reply; if that decode fails they are decoded as a KRB error, which becomes a
 * thrown KrbException. A good reply's encrypted part must use the same encryption type as the
 * session key of the credentials behind the request; it is decrypted with that key, checked
 * against the request, and copied into new Credentials. The reply and the request's additional
 * ticket are kept so that a cache credential can be built later.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.EncKDCRepPart;
import com.ibm.security.krb5.internal.EncTGSRepPart;
import com.ibm.security.krb5.internal.KDCReq;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.TGSRep;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.ccache.Credential;
import com.ibm.security.util.DerValue;

import java.io.IOException;

public class KrbTgsRep extends ReplyVerifier {
    private TGSRep tgsRep;
    private Credentials creds;
    private Ticket ticket;

    KrbTgsRep(byte[] ibuf, Credentials krbCreds, KrbTgsReq tgsReq)
            throws KrbException, IOException {
        int mode = Asn1Exception.mode;
        DerValue encoding = new DerValue(ibuf);
        KDCReq tgsReqValue = tgsReq.getKdcReq();

        TGSRep tgsRepValue = null;
        try {
            tgsRepValue = new TGSRep(encoding);
        } catch (Asn1Exception ae) {
            ae.printStackTrace();
            // the reply is an error message
            KRBError err = new KRBError(encoding);
            boolean noText;

            String eText = "";
            // When mode is 0, one trailing NUL character is removed from the error text, so
            // "abc\0" becomes "abc". A null or empty text leaves eText empty, and the exception
            // then takes its message from the error code alone.
            if (mode != 0) {
                noText = err.eText.equals("");
            } else if (err.eText != null) {
                if (err.eText.length() > 0) {
                    if (err.eText.charAt(err.eText.length() - 1) == 0) {
                        eText = err.eText.substring(0, err.eText.length() - 1);
                    } else {
                        eText = err.eText;
                    }
                }
                noText = eText.equals("");
            } else {
                noText = eText.equals("");
            }

            if (noText) {
                throw new KrbException(err.errorCode);
            } else {
                // Passing true makes KrbException use the KDC text as the message, without looking
                // it up as a localization key.
                throw new KrbException(err.errorCode, eText, true);
            }
        }

        int encType = krbCreds.sessionKey.getEType();

        // The message key receives the reply's encryption type first and the session key's type
        // second.
        if (encType != tgsRepValue.encPart.getEType()) {
            throw new KrbException(decryptString(""),
                    new Integer[] { new Integer(tgsRepValue.encPart.getEType()),
                            new Integer(encType) });
        }

        byte[] temp = null;
        // DES-family parts are decrypted with key usage 8 first. Only when mode is 0 and the type
        // is DES3 CBC SHA1 does a failure lead to a retry with usage 9; the plaintext then goes
        // through reset.
        if (EncryptedData.isDesEncType(encType)) {
            try {
                temp = tgsRepValue.encPart.decrypt(krbCreds.sessionKey, 8);
            } catch (KrbException ke) {
                if (mode != 0 || encType != EncryptedData.ETYPE_DES3_CBC_SHA1)
                    throw ke;
                temp = tgsRepValue.encPart.decrypt(krbCreds.sessionKey, 9);
            }
            temp = tgsRepValue.encPart.reset(temp, true);
        } else {
            temp = tgsRepValue.encPart.decrypt(krbCreds.sessionKey, 8);
        }

        EncKDCRepPart tgsRepPart = new EncTGSRepPart(new DerValue(temp));

        // the server name takes the realm of the ticket
        tgsRepValue.ticket.getServer().setRealm(tgsRepValue.ticket.getRealm());
        tgsRepValue.encKDCRepPart = tgsRepPart;

        // This check runs before the credentials are built, so a reply that fails it yields no
        // Credentials.
        ReplyVerifier.verifyReply(tgsReqValue, tgsRepValue);

        // The client name comes from the request body, while the server name comes from the
        // reply's ticket.
        creds = new Credentials(tgsRepValue.ticket, tgsReqValue.getRequestBody()
                .getClient(), tgsRepValue.ticket.getServer(), tgsRepPart.key,
                tgsRepPart.flags, tgsRepPart.authtime, tgsRepPart.starttime,
                tgsRepPart.endtime, tgsRepPart.renewTill, tgsRepPart.caddr);
        this.tgsRep = tgsRepValue;
        this.ticket = tgsReq.getAdditionalTicket();
    }

    public Credentials getCreds() {
        return creds;
    }

    Credential toCacheCredential() {
        return new Credential(tgsRep, ticket);
    }

    private static String decryptString(String s) {
        char[] ac = s.toCharArray();
        int n = ac.length;
        for (int i = 0; i < n; i++) {
            int n4 = i % 5;
            ac[i] = (char) (ac[i] ^ (n4 != 0 ? ((n4 != 1) ? ((n4 != 2) ? ((n4 != 3) ? 78 : 60) : 9) : 51) : 105));
        }
        return new String(ac);
    }

}
