/*
 * A wrap token whose type 2 bytes come from an InputStream instead of a byte array. The
 * constructor checks and stores the stream, and decode reads the token bytes from it through
 * DesKeys.readTokenBytes. Decryption, MIC checking, unpadding and building the type 3 result are
 * all done by the inherited unwrap.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.ErrorMessages;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Wrap token: signature for message integrity or privacy.
 *
 */
class KrbWrapTokenStream extends KrbWrapToken {

    private InputStream input;

    protected KrbWrapTokenStream(int tokenType, InputStream is,
                        MessageProp msgprop, int seqNumber,
                        boolean initiator, EncryptionKey sessionKey,
                        SignSealAlgorithm signSealAlg)
	throws GSSException {
	super(tokenType, msgprop, seqNumber, initiator, sessionKey, signSealAlg);

	// A null stream is rejected when the token is constructed rather than later, when decode would
	// read from it.
	if (is == null) {
	    ErrorMessages.throwGSSException(
				GSSException.FAILURE, 0,
                                decode(""));
	    return;
	}

	input = is;
    }

    /**
     * Overrides the array-based decode so that bytes come from the stream; type checking and
     * parsing work as in the parent.
     */
    DesKeys decode()  throws GSSException {

	if (tokenType != 2)
	    ErrorMessages.throwGSSException(
                    GSSException.FAILURE, 0,
                    decode(""),
                    new Integer[]{}
            );

	return unwrap(DesKeys.readTokenBytes(input));
    }

    /**
     * Decodes an obfuscated string constant.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 107;
                    break;
                case 1:
                    mask = 111;
                    break;
                case 2:
                    mask = 56;
                    break;
                case 3:
                    mask = 99;
                    break;
                default:
                    mask = 40;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars);
    }
}
