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
        int b = Asn1Exception.mode;
        DerValue ticValue = new DerValue(ibuf);
        KDCReq tgsReqValue = tgsReq.getKdcReq();

        TGSRep tgsRepValue = null;
        try {
            tgsRepValue = new TGSRep(ticValue);
        } catch (Asn1Exception ae) {
            ae.printStackTrace();
            KRBError err = null;

            // the reply is an error message
            err = new KRBError(ticValue);
            boolean matchingMessage;

            String eText = "";
            if (b != 0) {
                matchingMessage = err.eText.equals("");
            } else if (err.eText != null) {
                int extraLen = err.eText.length();
                if (extraLen > 0) {
                    if (err.eText.charAt(err.eText.length() - 1) == 0) {
                        eText = err.eText.substring(0, err.eText.length() - 1);
                    } else {
                        eText = err.eText;
                    }
                }
                matchingMessage = ((eText.equals("")) ? true : false);
            } else {
                matchingMessage = ((eText.equals("")) ? true : false);
            }

            if (matchingMessage) {
                throw new KrbException(err.errorCode);
            } else {
                throw new KrbException(err.errorCode, eText, true);
            }
        }

        int encType = krbCreds.sessionKey.getEType();

        if (encType != tgsRepValue.encPart.getEType()) {
            throw new KrbException(decryptString(""),
                    new Integer[] { new Integer(tgsRepValue.encPart.getEType()),
                            new Integer(encType) });
        }

        byte[] temp = null;
        if (EncryptedData.isDesEncType(encType)) {
            try {
                temp = tgsRepValue.encPart.decrypt(krbCreds.sessionKey, 8);
            } catch (KrbException ke) {
                if (b != 0 || encType != 16)
                    throw ke;
                temp = tgsRepValue.encPart.decrypt(krbCreds.sessionKey, 9);
            }
            temp = tgsRepValue.encPart.reset(temp, true);
        } else {
            temp = tgsRepValue.encPart.decrypt(krbCreds.sessionKey, 8);
        }

        DerValue enc_as_rep_part = new DerValue(temp);
        EncKDCRepPart tgsRepPart = new EncTGSRepPart(enc_as_rep_part);

        // the server name takes the realm of the ticket
        tgsRepValue.ticket.getServer().setRealm(tgsRepValue.ticket.getRealm());
        tgsRepValue.encKDCRepPart = tgsRepPart;

        ReplyVerifier.verifyReply(tgsReqValue, tgsRepValue);

        creds = new Credentials(tgsRepValue.ticket, tgsReqValue.getRequestBody()
                .getClient(), tgsRepValue.ticket.getServer(), tgsRepPart.key,
                tgsRepPart.flags, tgsRepPart.authtime, tgsRepPart.starttime,
                tgsRepPart.endtime, tgsRepPart.renewTill, tgsRepPart.caddr);
        this.tgsRep = tgsRepValue;
        this.creds = creds;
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
