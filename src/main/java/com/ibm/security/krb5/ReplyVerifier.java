/*
 * Compares a KDC reply with the request that produced it: client and server names, realm, client
 * addresses, selected option bits, and start, end and renew-till times. verifyReply throws
 * KrbApErrException at the first mismatch, and before most throws it destroys the session key in
 * the reply's encrypted part. Several checks run only when Asn1Exception.controlFlag is 0.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.ErrorMessages;
import com.ibm.security.krb5.internal.KDCRep;
import com.ibm.security.krb5.internal.KDCReq;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;

abstract class ReplyVerifier {
    ReplyVerifier() {
    }

    /**
     * Reads fields of reply.encKDCRepPart, so the reply's encrypted part must already be
     * populated.
     */
    static void verifyReply(KDCReq request, KDCRep reply) throws KrbApErrException {
        int flag = Asn1Exception.controlFlag;
        KDCReqBody requestBody = request.getRequestBody();
        if (flag == 0 && requestBody == null) {
            ErrorMessages.report(decodeString(""));
        }
        // The requested client must match reply.cname, otherwise the key is destroyed and 41 is
        // thrown.
        if (!requestBody.getClient().match(reply.cname)) {
            reply.encKDCRepPart.key.destroy();
            throw new KrbApErrException(41);
        }
        if (flag == 0) {
            if (!requestBody.getServer().match(reply.encKDCRepPart.sname)) {
                reply.encKDCRepPart.key.destroy();
                throw new KrbApErrException(41);
            }
            if (!requestBody.getRealm().equals(reply.encKDCRepPart.srealm)) {
                reply.encKDCRepPart.key.destroy();
                throw new KrbApErrException(41);
            }
            // Address lists are compared only when both the request and the reply carry one; if
            // either is null, the check passes.
            if (requestBody.getAddresses() != null && reply.encKDCRepPart.caddr != null && !requestBody.getAddresses().equals(reply.encKDCRepPart.caddr)) {
                reply.encKDCRepPart.key.destroy();
                throw new KrbApErrException(41);
            }
        }
        KDCOptions options = requestBody.getOptions();
        // Option bits 1 through 5 must equal the reply's flag bits at the same positions. These
        // two checks throw without destroying the key.
        for (int i = 1; i < 6; i++) {
            if (options.get(i) != reply.encKDCRepPart.flags.get(i)) {
                throw new KrbApErrException(41);
            }
        }
        // Repeats without end unless the control flag is 0
        do {
            if (options.get(8) != reply.encKDCRepPart.flags.get(8)) {
                throw new KrbApErrException(41);
            }
        } while (flag != 0);
        KerberosTime startTime = requestBody.getStartTime();
        // With no requested start time (null or zero), the reply's start time, if present, need
        // only be within clock skew (37). Otherwise it must equal the requested time exactly (41).
        if (startTime == null || startTime.isZero()) {
            if (reply.encKDCRepPart.starttime != null && !reply.encKDCRepPart.starttime.inClockSkew()) {
                reply.encKDCRepPart.key.destroy();
                throw new KrbApErrException(37);
            }
        } else if (reply.encKDCRepPart.starttime != null && !startTime.equals(reply.encKDCRepPart.starttime)) {
            reply.encKDCRepPart.key.destroy();
            throw new KrbApErrException(41);
        }
        KerberosTime endTime = requestBody.getEndTime();
        // A zero requested end time disables this bound. Otherwise a reply ending later than
        // requested fails.
        if (!endTime.isZero() && reply.encKDCRepPart.endtime.greaterThan(endTime)) {
            reply.encKDCRepPart.key.destroy();
            throw new KrbApErrException(41);
        }
        KerberosTime renewTill = requestBody.getRenewableTillTime();
        // Example: if bit 8 is requested with renew-till T, a reply whose renew-till is T plus one
        // second, or absent, fails with 41.
        if (options.get(8) && renewTill != null && !renewTill.isZero()
                && (reply.encKDCRepPart.renewTill == null || reply.encKDCRepPart.renewTill.greaterThan(renewTill))) {
            reply.encKDCRepPart.key.destroy();
            throw new KrbApErrException(41);
        }
        // When option 27 is set and the reply has flag 8, the reply's renew-till must exist and
        // must not pass the requested end time.
        if (options.get(27) && reply.encKDCRepPart.flags.get(8) && !endTime.isZero()
                && (reply.encKDCRepPart.renewTill == null || reply.encKDCRepPart.renewTill.greaterThan(endTime))) {
            reply.encKDCRepPart.key.destroy();
            throw new KrbApErrException(41);
        }
    }

    // XOR-decodes an embedded string
    private static String decodeString(String s) {
        // Same per-char XOR scheme as ReplyChecker.decodeString, with its own key for each index
        // mod 5.
        char[] charArray = s.toCharArray();
        int length = charArray.length;
        int index = 0;
        int checkEnd = 1;
        while (true) {
            if (checkEnd != 0) {
                if (index >= length) {
                    return new String(charArray);
                }
                checkEnd = 0;
            } else {
                char[] chars = charArray;
                int position = index;
                while (true) {
                    char c = chars[position];
                    int key;
                    switch (index % 5) {
                        case 0:
                            key = 124;
                            break;
                        case 1:
                            key = 19;
                            break;
                        case 2:
                            key = 3;
                            break;
                        case 3:
                            key = 26;
                            break;
                        default:
                            key = 15;
                            break;
                    }
                    chars[position] = (char) (c ^ key);
                    index++;
                    if (length == 0) {
                        chars = charArray;
                        position = length;
                    } else {
                        checkEnd = 1;
                        break;
                    }
                }
            }
        }
    }
}
