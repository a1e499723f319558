/*
 * Reads a received RC4-HMAC MIC token from an InputStream instead of a byte array. The constructor
 * only stores the stream. decode, allowed only in state 2, reads the whole token with
 * DesKeys.readTokenBytes and passes it to the inherited unwrap, so parsing, sequence-number
 * decryption and later verifyMic behave as they do for array-built tokens.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.ExceptionFactory;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

//Rc4HmacMicToken version that reads the token from a stream
class StreamRc4HmacMicToken extends Rc4HmacMicToken {
    private InputStream is; //where the token contents comes from

    /**
     * Creates a token that is read from an InputStream
     *
     * @param is the InputStream with the token
     * @param encKey encryption key
     */
    protected StreamRc4HmacMicToken(int state, InputStream is, MessageProp prop,
                        int seqNumber, boolean initiator, EncryptionKey  encKey,
                        SignSealAlgorithm sealSuite) throws GSSException {
        // Uses the parent constructor that takes no token bytes. A null stream is reported as
        // FAILURE before the field is set.
        super(state, prop, seqNumber, initiator, encKey, sealSuite);

        if (is == null) {
            ExceptionFactory.throwGSSException(GSSException.FAILURE, 0, decode(""));
            return;
        }
        this.is = is;
    }

    DesKeys decode() throws GSSException {
        if (state != 2)
            ExceptionFactory.throwGSSException(GSSException.FAILURE, 0, decode(""), new Integer[]{});

	// The stream is read here rather than in the constructor, so it must still be open and
	// positioned at the token when decode runs.
	byte[] token = DesKeys.readTokenBytes(is);
	return unwrap(token);
    }

    // XOR-decodes a string constant
    private static String decode(String str) {
        // Uses its own five keys, not those of Rc4HmacMicToken.decode, which is private and
        // therefore not inherited.
        char[] chars = str.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 78;
                    break;
                case 1:
                    key = 28;
                    break;
                case 2:
                    key = 52;
                    break;
                case 3:
                    key = 79;
                    break;
                default:
                    key = 17;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars);
    }
}
