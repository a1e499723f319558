/*
 * Variant of the byte-array token that takes an incoming token from an InputStream. The
 * constructor records the stream, and decode reads the token bytes from it before passing them to
 * the inherited unwrapData, which returns the parsed state-3 token.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.ErrorMessages;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class StreamKrb5Token extends ByteArrayKrb5Token
{

    /**
     * Uses the superclass constructor that stores no byte input, and fails when the stream is
     * null.
     */
    protected StreamKrb5Token(int state, InputStream inputStream1, MessageProp msgProp, int seqNumber, boolean initiator, EncryptionKey key, SignSealAlgorithm cryptoSuite)
        throws GSSException
    {
        super(state, msgProp, seqNumber, initiator, key, cryptoSuite);
        boolean flag = Krb5MechFactory.controlFlag != 0;
        if(!flag && inputStream1 == null)
        {
            ErrorMessages.fail(11, 0, xorString3(""));
            return;
        }
        if(!flag)
            inputStream = inputStream1;
        if(flag)
            ErrorMessages.fail(11, 0, xorString3(""));
    }

    DesKeys decode()
        throws GSSException
    {
        if(Krb5MechFactory.controlFlag == 0 && state != 2)
            ErrorMessages.fail(11, 0, xorString3(""), new Integer[0]);
        // Reads the stream at decode time rather than in the constructor, so the stream must stay
        // readable until decode runs.
        byte allBytes[] = readTokenBytes(inputStream);
        return unwrapData(allBytes);
    }

    /**
     * Performs the same positional five-key XOR as the helper in ByteArrayKrb5Token, with a
     * different set of key values.
     */
    private static String xorString3(String s)
    {
        char chars[] = s.toCharArray();
        int length = chars.length;
        int i = 0;
        // XOR each character with a repeating five-value key
        while(i < length)
        {
            int key;
            switch(i % 5)
            {
            case 0:
                key = 71;
                break;

            case 1:
                key = 70;
                break;

            case 2:
                key = 7;
                break;

            case 3:
                key = 31;
                break;

            default:
                key = 88;
                break;
            }
            chars[i] = (char)(chars[i] ^ key);
            i++;
        }
        return new String(chars);
    }

    /**
     * Set only when controlFlag is zero and the stream is not null.
     */
    private InputStream inputStream;
}
