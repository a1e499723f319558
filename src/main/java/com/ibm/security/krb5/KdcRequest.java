/*
 * Base for KDC requests. A subclass stores an encoded message in request, and sendRequest sends it
 * over UDP to the realm's master KDC and leaves the answer in reply for the subclass to parse. The
 * timeout comes from configuration: a default read once in the static block, then an optional
 * per-realm value in getTimeout, with each step falling back when the value is missing, unparsable
 * or not positive. Every method branches on Asn1Exception.controlFlag, and the path documented
 * here is the one it takes when the flag is 0.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.UDPClient;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.StringTokenizer;

abstract class KdcRequest {
    public static final int kdcPort = 88;
    /**
     * Set once when the class loads and then used by getTimeout as the fallback for every realm.
     */
    public static int defaultTimeout;
    private static boolean debug;
    protected byte[] reply;
    protected byte[] request;

    static {
        int flag = Asn1Exception.controlFlag;
        debug = Boolean.getBoolean(decodeString(""));
        // -1 marks "unset", and it is kept if reading or parsing the configuration throws.
        int timeout = -1;
        try {
            timeout = parseNumber(Config.getInstance().getDefault(decodeString(""), decodeString("")));
        } catch (Exception e) {
        }
        // With the flag at 0, a positive configured value wins and anything else gives 30000; for
        // example, a setting of "0" or "abc" gives 30000.
        if (flag == 0) {
            if (timeout > 0) {
                defaultTimeout = timeout;
            } else {
                defaultTimeout = 30000;
            }
        } else {
            defaultTimeout = timeout;
        }
    }

    public void sendRequest(String realm) throws IOException, KrbException {
        int flag = Asn1Exception.controlFlag;
        // The subclass must have built request before this call, or the send fails with code 60.
        if (this.request == null) {
            throw new KrbException(60, decodeString(""), null);
        }
        int port = kdcPort;
        Config config = Config.getInstance();
        String kdcList = realm;
        if (flag == 0) {
            // A null realm is replaced by the configured default realm, and a missing default
            // fails with code 60.
            if (realm == null) {
                realm = config.getDefaultRealm();
                if (realm == null) {
                    throw new KrbException(60, decodeString(""), null);
                }
            }
            kdcList = config.getMasterKDC(realm);
        }
        // A realm with no master KDC configured fails with the realm named in the error.
        if (kdcList == null) {
            throw new KrbException(60, decodeString(""), new String[]{realm});
        }
        StringTokenizer stringTokenizer = new StringTokenizer(kdcList, "");
        // The first token is the KDC host; a second token, if there is one, is taken as its port.
        String kdcHost = stringTokenizer.nextToken();
        boolean hasPort = stringTokenizer.hasMoreTokens();
        int timeout;
        if (flag == 0) {
            if (hasPort) {
                int parsedPort = parseNumber(stringTokenizer.nextToken());
                // A port that is non-numeric, zero or negative leaves the standard port 88 in
                // place.
                if (parsedPort > 0) {
                    port = parsedPort;
                }
            }
            timeout = getTimeout(realm);
        } else {
            timeout = hasPort ? 1 : 0;
        }
        UDPClient client = new UDPClient(kdcHost, port, timeout);
        if (flag == 0) {
            if (debug) {
                System.out.println(new StringBuffer().append(decodeString("")).append(kdcHost).append(decodeString("")).append(port).append(decodeString("")).append(timeout).append(decodeString("")).append(this.request.length).toString());
            }
            // There is exactly one send and one receive; no other KDC and no retry is tried here.
            client.send(this.request);
            try {
                this.reply = client.receive();
            } catch (InterruptedIOException e) {
                // reply is cleared before the exception is rethrown, so a reply left over from an
                // earlier call is never parsed after a timeout.
                this.reply = null;
                if (debug) {
                    System.out.println(decodeString(""));
                }
                throw e;
            }
        }
        if (debug) {
            StringBuffer message = new StringBuffer().append(decodeString(""));
            int replyLength;
            // reply can still be null only on the flag-0 path, so its length is read only when it
            // is set.
            if (flag == 0 && this.reply == null) {
                replyLength = 0;
            } else {
                replyLength = this.reply.length;
            }
            System.out.println(message.append(replyLength).toString());
        }
    }

    private int getTimeout(String realm) {
        int flag = Asn1Exception.controlFlag;
        // Starts from the class-wide default, which a per-realm setting may override.
        int timeout = defaultTimeout;
        if (realm == null) {
            return timeout;
        }
        int parsed = -1;
        try {
            parsed = parseNumber(Config.getInstance().getDefault(decodeString(""), realm));
        } catch (Exception e) {
        }
        int result = parsed;
        if (flag == 0) {
            // For example, a default of 30000 and a realm value of 5000 gives 5000, while a realm
            // value of -2, or none at all, keeps 30000.
            if (result > 0) {
                timeout = parsed;
            }
            result = timeout;
        }
        return result;
    }

    /**
     * Returns -1 for null or unparsable text, and with the flag at 0 also for negative numbers, so
     * callers that test "> 0" treat -1 and 0 alike as unset.
     */
    private static int parseNumber(String str) {
        int flag = Asn1Exception.controlFlag;
        if (str == null) {
            return -1;
        }
        int value;
        try {
            value = Integer.parseInt(str);
        } catch (Exception e) {
            return -1;
        }
        if (flag == 0 && value < 0) {
            return -1;
        }
        return value;
    }

    // XOR-decodes an embedded string
    private static String decodeString(String str) {
        char[] charArray = str.toCharArray();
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
                    // The key repeats with period five, so the character at index 5 uses the same
                    // key as the one at index 0.
                    switch (index % 5) {
                        case 0:
                            key = 56;
                            break;
                        case 1:
                            key = 122;
                            break;
                        case 2:
                            key = 2;
                            break;
                        case 3:
                            key = 1;
                            break;
                        default:
                            key = 105;
                            break;
                    }
                    chars[position] = (char) (c ^ key);
                    index++;
                    // length cannot be 0 here because index < length was checked first, so each
                    // pass changes one character and goes back to the end check.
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
