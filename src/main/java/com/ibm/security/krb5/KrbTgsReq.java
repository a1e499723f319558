/*
 * Builds a TGS request from TGT credentials and encodes it at once into request, remembering the
 * service's realm as the send target. The TGT's session key does three jobs: it encrypts any
 * authorization data (usage 4), keys the checksum over the encoded body (usage 6), and encrypts
 * the authenticator (usage 7). The body must be final before it is checksummed, since the KDC
 * verifies the checksum against the body it receives. After send, getReply parses reply together
 * with the TGT credentials.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.AuthorizationData;
import com.ibm.security.krb5.internal.KDCReq;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.crypto.Nonce;

import java.io.IOException;

/**
 * A KRB_TGS_REQ (RFC 4120 3.3): asks the KDC that issued a ticket-granting
 * ticket for a ticket to a service. The TGT travels in an AP-REQ in the
 * padata (PA-TGS-REQ), whose authenticator holds a checksum of the request
 * body. The request is built here and sent by {@link #send()}.
 */
public class KrbTgsReq extends KdcRequest {
    private KDCReq tgsReqMessg;
    private Ticket secondTicket;
    private String realm;

    /**
     * Builds the request. Only the options, the TGT credentials and the
     * service name are required; without a requested end time, the
     * longest lifetime is asked for, and without encryption types, the
     * type of the TGT's session key.
     */
    public KrbTgsReq(KDCOptions options, Credentials asCreds,
            PrincipalName sname, KerberosTime from, KerberosTime till,
            KerberosTime rtime, int[] eTypes, HostAddresses addresses,
            AuthorizationData authorizationData, Ticket[] additionalTickets,
            EncryptionKey subKey) throws KrbException, IOException {
        EncryptionKey key = asCreds.sessionKey;
        if (till == null)
            till = new KerberosTime();
        if (eTypes == null)
            eTypes = new int[] { key.getEType() };
        // Only the first additional ticket is kept for getAdditionalTicket; all of them still go
        // into the body.
        if (additionalTickets != null && additionalTickets.length > 0)
            secondTicket = additionalTickets[0];
        EncryptedData authzData = (authorizationData == null) ? null
                : new EncryptedData(key, authorizationData.asn1Encode(), 4);

        KDCReqBody body = new KDCReqBody(options, asCreds.client,
                sname.getRealm(), sname, from, till, rtime, Nonce.value(),
                eTypes, addresses, authzData, additionalTickets);

        // the authenticator checksum (key usage 6) of the type of the key
        int eType = key.getEType();
        // For example, an RC4-HMAC key gives -138, a triple DES key gives 12, and single DES or
        // any other type gives 8.
        int cksumType = EncryptedData.isRc4HMacEncType(eType) ? -138
                : (eType == EncryptedData.ETYPE_DES3_CBC_SHA1) ? 12 : 8;
        // The checksum covers exactly this encoding of body, and the same body goes into the
        // KDCReq, so body must not change after this line.
        Checksum cksum = new Checksum(cksumType, body.asn1Encode(12), key, 6);
        // One timestamp supplies both the microseconds and the time of the authenticator.
        KerberosTime ctime = new KerberosTime(true);
        Authenticator authenticator = new Authenticator(asCreds.client.getRealm(),
                asCreds.client, cksum, ctime.getMicroSeconds(), ctime, subKey,
                null, null);
        APReq apReq = new APReq(new APOptions(), asCreds.ticket,
                new EncryptedData(key, authenticator.asn1Encode(), 7));

        // PA-data type 1 carries the AP-REQ, and 12 is the TGS-REQ message type.
        tgsReqMessg = new KDCReq(new PAData[] { new PAData(1, apReq.asn1Encode()) },
                body, 12);
        request = tgsReqMessg.asn1Encode();
        // sname must carry a realm; otherwise the getRealm calls here and in the body fail.
        realm = sname.getRealm().toString();
    }

    /**
     * Sends the request to the KDC of the requested service's realm.
     */
    public void send() throws IOException, KrbException {
        sendRequest(realm);
    }

    public KrbTgsRep getReply(Credentials tgtCreds) throws KrbException, IOException {
        // reply is set only by a successful send, so calling this first passes null to KrbTgsRep.
        return new KrbTgsRep(reply, tgtCreds, this);
    }

    KDCReq getKdcReq() {
        return tgsReqMessg;
    }

    Ticket getAdditionalTicket() {
        return secondTicket;
    }
}
