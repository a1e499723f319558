/*
 * Checks the addresses, timestamp and sequence number of a received message against the values the
 * caller expects, and throws KrbApErrException with a numeric code at the first mismatch.
 * validateReply may first print its inputs, then tests sender and recipient addresses, then the
 * timestamp's clock skew, then the sequence number. The shared SeqNumber is advanced only after a
 * match. Several branches depend on whether Asn1Exception.controlFlag is 0.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.SeqNumber;

abstract class ReplyChecker {
    ReplyChecker() {
    }

    void validateReply(KerberosTime timestamp, Integer microseconds, Integer receivedSeqNumber, HostAddress senderAddress, HostAddress recipientAddress, SeqNumber seqNumber, HostAddress expectedSenderAddress, HostAddress expectedRecipientAddress, boolean timestampRequired, boolean seqNumberRequired, PrincipalName principalName, Realm realm) throws KrbApErrException {
        // Read once so that every branch below sees the same flag value.
        int flag = Asn1Exception.controlFlag;
        // Boolean.getBoolean reads a system property, here named by decodeString, and the printing
        // runs only when that property is "true".
        if (Boolean.getBoolean(decodeString(""))) {
            // Any exception raised while printing, for example from getInetAddress, is swallowed,
            // so the printing cannot stop validation.
            try {
                // address moves through sender, recipient, expected sender and expected recipient
                // in turn, and each print is guarded by a null test on it.
                HostAddress address = senderAddress;
                if (flag == 0) {
                    if (address != null) {
                        System.out.println(new StringBuffer().append(decodeString("")).append(senderAddress.getInetAddress().toString()).toString());
                    }
                    address = recipientAddress;
                }
                if (flag == 0) {
                    if (address != null) {
                        System.out.println(new StringBuffer().append(decodeString("")).append(recipientAddress.getInetAddress().toString()).toString());
                    }
                    address = expectedSenderAddress;
                }
                if (flag == 0) {
                    if (address != null) {
                        System.out.println(new StringBuffer().append(decodeString("")).append(expectedSenderAddress.getInetAddress().toString()).toString());
                    }
                    address = expectedRecipientAddress;
                }
                if (address != null) {
                    System.out.println(new StringBuffer().append(decodeString("")).append(expectedRecipientAddress.getInetAddress().toString()).toString());
                }
                if (receivedSeqNumber != null) {
                    System.out.println(new StringBuffer().append(decodeString("")).append(receivedSeqNumber.intValue()).toString());
                }
                if (seqNumber != null) {
                    System.out.println(new StringBuffer().append(decodeString("")).append(seqNumber.current()).toString());
                }
                if (timestamp != null) {
                    System.out.println(new StringBuffer().append(decodeString("")).append(timestamp.toString()).toString());
                }
            } catch (Exception e) {
            }
        }
        HostAddress checkedAddress = expectedSenderAddress;
        if (flag == 0) {
            // A null expected sender skips the check, so any sender is then accepted. With an
            // expected sender set and senderAddress null or unequal, the method throws 38.
            if (checkedAddress != null && (senderAddress == null || !senderAddress.equals(expectedSenderAddress))) {
                if (senderAddress == null) {
                    System.out.println(decodeString(""));
                }
                if (expectedSenderAddress == null) {
                    System.out.println(decodeString(""));
                }
                throw new KrbApErrException(38);
            }
            checkedAddress = expectedRecipientAddress;
            // Same rule for the recipient: the check applies only when an expected recipient is
            // given.
            if (checkedAddress != null && (recipientAddress == null || !recipientAddress.equals(expectedRecipientAddress))) {
                throw new KrbApErrException(38);
            }
        } else if (!checkedAddress.equals(expectedRecipientAddress)) {
            throw new KrbApErrException(38);
        }
        if (flag == 0) {
            if (timestamp != null) {
                // The microseconds are set on the caller's timestamp object before the skew test,
                // so they count toward it.
                timestamp.setMicroSeconds(microseconds);
                if (!timestamp.inClockSkew()) {
                    throw new KrbApErrException(37);
                }
            } else if (timestampRequired) {
                throw new KrbApErrException(37);
            }
        } else if (!timestamp.inClockSkew()) {
            throw new KrbApErrException(37);
        }
        // A required sequence number with no SeqNumber tracker to compare against fails with 400.
        if (seqNumber == null && seqNumberRequired) {
            throw new KrbApErrException(400);
        }
        // Example: received 5 and current() 5 match, step() advances the tracker for the next
        // message, and the return skips the final check. Received 6 against current 5 throws 42.
        if (receivedSeqNumber != null && seqNumber != null && flag == 0) {
            if (receivedSeqNumber.intValue() != seqNumber.current()) {
                throw new KrbApErrException(42);
            }
            seqNumber.step();
            return;
        }
        // Reaching this point means one of the two numbers was absent, which fails only when a
        // sequence number is required.
        if (seqNumberRequired) {
            throw new KrbApErrException(42);
        }
    }

    // XOR-decodes an embedded string
    private static String decodeString(String s) {
        // XORs each char of a copy of s with a key chosen by its index mod 5 and returns the
        // result; for example, index 7 uses the key for case 2. The outer loop alternates between
        // the end test and processing one char. Empty input returns at once.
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
                            key = 87;
                            break;
                        case 1:
                            key = 10;
                            break;
                        case 2:
                            key = 23;
                            break;
                        case 3:
                            key = 46;
                            break;
                        default:
                            key = 67;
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
