/*
 * Builds and checks Kerberos MIC tokens whose message is a slice of a byte array. A sending token
 * in state 1 encodes the message: it signs the header plus the slice, seals the sequence number
 * with the resulting digest, and frames header, sealed number and digest together. A receiving
 * token in state 2 decodes the message: it reads the token bytes, parses them in unwrapData and
 * returns a new state-3 token that holds the parsed header and checksum. On that token, verifyMic
 * recomputes the MIC over the caller's message, and getToken returns the stored bytes.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.ErrorMessages;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * States used here are 1 for encoding, 2 for decoding, and 3 for a parsed token that is ready for
 * verification.
 */
class ByteArrayKrb5Token extends MicToken
{

    /**
     * After the superclass stores state, keys and sequence number, setInput checks the message
     * slice and records it.
     */
    protected ByteArrayKrb5Token(int state, byte input[], int offset, int msgLen, MessageProp msgProp, int seqNumber, boolean initiator, EncryptionKey key, SignSealAlgorithm cryptoSuite)
        throws GSSException
    {
        super(state, msgProp, seqNumber, initiator, key, cryptoSuite);
        setInput(input, offset, msgLen);
    }

    /**
     * Leaves the input fields unset, for subclasses such as StreamKrb5Token that get their bytes
     * another way.
     */
    protected ByteArrayKrb5Token(int state, MessageProp msgProp, int seqNumber, boolean initiator, EncryptionKey key, SignSealAlgorithm cryptoSuite)
        throws GSSException
    {
        super(state, msgProp, seqNumber, initiator, key, cryptoSuite);
    }

    /**
     * Called only by unwrapData to build the parsed state-3 token, passing the received checksum
     * and header on so verifyMic can use them.
     */
    private ByteArrayKrb5Token(int state, byte input[], int offset, int msgLen, MessageProp msgProp, int seqNumber, boolean initiator, EncryptionKey key, byte rawChecksumBytes[], 
            byte header[], SignSealAlgorithm cryptoSuite)
        throws GSSException
    {
        super(state, msgProp, seqNumber, initiator, key, rawChecksumBytes, header, cryptoSuite);
        setInput(input, offset, msgLen);
    }

    private void setInput(byte input[], int offset, int msgLen)
        throws GSSException
    {
        // The checks and the storing of the slice below run only when Krb5MechFactory.controlFlag
        // is zero.
        boolean flag = Krb5MechFactory.controlFlag != 0;
        if(!flag && input == null)
            ErrorMessages.fail(11, 0, xorString2(""));
        if(!flag)
        {
            // Fails if fewer than msgLen bytes remain after offset; for example, a 10-byte array
            // at offset 4 allows msgLen up to 6.
            if(input.length - offset < msgLen)
                ErrorMessages.fail(11, 0, xorString2(""), new Integer[0]);
            // Keeps a reference to the caller's array, not a copy, so later changes to that array
            // are seen by encode and decode.
            inputBytes = input;
            inputOffset = offset;
            inputLength = msgLen;
        }
        // On the zero-flag path, only a state-3 token snapshots its bytes into tokenData, which
        // getToken later returns.
        if(flag ? input.length - offset == msgLen : state == 3)
        {
            tokenData = new byte[msgLen];
            System.arraycopy(input, offset, tokenData, 0, msgLen);
        }
    }

    /**
     * Allowed only in state 1; the output order is sign data, then the encrypted sequence number,
     * then the MIC digest, all framed by encodeToken.
     */
    byte[] encode()
        throws GSSException
    {
        if(Krb5MechFactory.controlFlag != 0)
            ErrorMessages.fail(state, 1, xorString2(""), new Integer[0]);
        else if(state != 1)
            ErrorMessages.fail(16, 0, xorString2(""), new Integer[0]);
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte headerData[] = buildSignData();
            baos.write(headerData);
            int cryptoType = cryptoSuite.getSignAlg();
            // The MIC covers the header and a copy of just the slice; for example, offset 4 and
            // length 6 signs bytes 4 through 9.
            KerberosMic mic = new KerberosMic(headerData, Arrays.copyOfRange(inputBytes, inputOffset, inputOffset + inputLength), encKey, cryptoType, true);
            byte digest[] = mic.computeMic();
            // The digest must exist before this call, because encryptSeqNumber takes it as input.
            byte sealedSeq[] = (new SeqNumberCipher()).encryptSeqNumber(seqNumber, initiator, digest, encKey);
            baos.write(sealedSeq);
            baos.write(digest);
            return encodeToken(baos.toByteArray());
        }
        catch(GSSException ge)
        {
            throw ge;
        }
        catch(Exception e)
        {
            // Any other failure while building is reported as a GSSException, while GSSExceptions
            // from inside pass through unchanged.
            ErrorMessages.fail(11, 0, xorString2(""), new String[0]);
        }
        return null;
    }

    /**
     * Allowed only in state 2; readTokenBytes pulls the token body out of the stored slice, and
     * unwrapData turns it into a state-3 token.
     */
    DesKeys decode()
        throws GSSException
    {
        if(Krb5MechFactory.controlFlag == 0 && state != 2)
            ErrorMessages.fail(11, 0, xorString2(""), new Integer[0]);
        byte allBytes[] = readTokenBytes(inputBytes, inputOffset, inputLength);
        return unwrapData(allBytes);
    }

    /**
     * Accepts only signing algorithms 2 and 5. The sequence number is decrypted with the token's
     * own checksum, mirroring encode, and the returned token's crypto suite is chosen from the
     * received algorithm.
     */
    protected DesKeys unwrapData(byte fullMessage[])
        throws GSSException
    {
        boolean flag = Krb5MechFactory.controlFlag != 0;
        try
        {
            TokenParts tokenParts = super.parseToken(fullMessage);
            int signAlg = tokenParts.getAlgorithm();
            if(flag)
                ErrorMessages.fail(signAlg, 2, xorString2(""), new Integer[0]);
            else if(signAlg != 2 && signAlg != 5)
                ErrorMessages.fail(14, 0, xorString2(""), new Integer[0]);
            SeqNumberCipher seqCipher = new SeqNumberCipher();
            int seqNumber = seqCipher.decryptSeqNumber(tokenParts.getEncryptedSeqNumber(), initiator, tokenParts.getChecksum(), encKey);
            MessageProp msgProp = new MessageProp(false);
            // Passes the whole message at offset 0, so the new token's tokenData is a full copy of
            // fullMessage.
            return new ByteArrayKrb5Token(3, fullMessage, 0, fullMessage.length, msgProp, seqNumber, initiator, encKey, tokenParts.getChecksum(), tokenParts.getHeader(), cryptoSuiteFor(signAlg, encKey));
        }
        catch(GSSException ge)
        {
            throw ge;
        }
        catch(Exception e)
        {
            ErrorMessages.fail(11, 0, xorString2(""), new String[0]);
        }
        return null;
    }

    /**
     * Needs a state-3 token from unwrapData. It copies length bytes from inputOffset1, recomputes
     * the MIC with the stored header and key, and fails with code 6 when the result does not match
     * checksumBytes.
     */
    void verifyMic(byte inputBuf[], int inputOffset1, int length)
        throws GSSException
    {
        boolean flag = Krb5MechFactory.controlFlag != 0;
        if(!flag && state != 3)
            ErrorMessages.fail(16, 0, xorString2(""), new Integer[0]);
        byte inputBytes1[] = new byte[flag ? state : length];
        System.arraycopy(inputBuf, inputOffset1, inputBytes1, 0, length);
        KerberosMic mic3 = new KerberosMic(header, inputBytes1, encKey, cryptoSuite.getSignAlg(), true);
        boolean isValid = mic3.buildToken().verifyChecksum(checksumBytes);
        if(flag)
            ErrorMessages.fail(isValid ? 1 : 0, 0, xorString2(""));
        else if(!isValid)
            ErrorMessages.fail(6, 0, xorString2(""));
    }

    /**
     * Returns the stored tokenData array itself, not a copy, and only in state 3; any other state
     * fails.
     */
    byte[] getToken()
        throws GSSException
    {
        if(Krb5MechFactory.controlFlag == 0)
        {
            if(state == 3)
                return tokenData;
            ErrorMessages.fail(16, 0, xorString2(""), new Integer[0]);
        } else
        {
            ErrorMessages.fail(state, 3, xorString2(""), new Integer[0]);
        }
        return null;
    }

    /**
     * XORs each character with a key chosen by its position modulo 5, cycling through five fixed
     * values; applying it twice restores the input.
     */
    private static String xorString2(String s)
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
                key = 45;
                break;

            case 1:
                key = 69;
                break;

            case 2:
                key = 12;
                break;

            case 3:
                key = 98;
                break;

            default:
                key = 79;
                break;
            }
            chars[i] = (char)(chars[i] ^ key);
            i++;
        }
        return new String(chars);
    }

    /**
     * Hold the caller's array and the slice bounds recorded by setInput; encode signs this slice
     * and decode parses it.
     */
    private byte inputBytes[];
    private int inputOffset;
    private int inputLength;
    private byte tokenData[];
    private Debug debug = new Debug();

}
