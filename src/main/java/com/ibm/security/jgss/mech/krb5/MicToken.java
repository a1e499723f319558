/*
 * Builds and parses Kerberos MIC tokens and picks the concrete token class for a message. The two
 * static factories ask cryptoSuiteFor for a sign/seal pair, based on the MessageProp QOP and the
 * key's encryption type. They then build an RC4-HMAC token (sign algorithm 4) or a generic token
 * (sign algorithm 2 or 5), reading from a byte array or a stream. The constructors check their
 * inputs and store them in protected fields that the subclasses read. buildSignData/writeTo emit
 * the fixed leading bytes of an outgoing token, and parseToken splits an incoming one into
 * TokenParts. Each path takes its normal branch only while Krb5MechFactory.controlFlag is zero.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.ErrorMessages;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

abstract class MicToken extends DesKeys
{

    /**
     * Resets initiator, checksumBytes and header before validating, so the fields hold defaults
     * even if a check reports an error; state must be 1, 2 or 3, and key, MessageProp and suite
     * must be non-null.
     */
    protected MicToken(int state1, MessageProp msgProp1, int seqNumber1, boolean initiator1, EncryptionKey encKey1, SignSealAlgorithm cryptoSuite1)
        throws GSSException
    {
        boolean flag = Krb5MechFactory.controlFlag != 0;
        initiator = true;
        checksumBytes = null;
        header = null;
        // A nonzero control flag also takes this error branch, so state is only assigned for an
        // accepted value with the flag at zero.
        if(flag || state1 != 1 && state1 != 2 && state1 != 3)
            ErrorMessages.fail(11, 0, xorString(""), new Integer[0]);
        else
            state = state1;
        if(encKey1 == null)
            ErrorMessages.fail(11, 0, xorString(""));
        if(msgProp1 == null)
            ErrorMessages.fail(14, 0, xorString(""));
        if(cryptoSuite1 == null)
            ErrorMessages.fail(14, 0, xorString(""));
        msgProp = msgProp1;
        cryptoSuite = cryptoSuite1;
        seqNumber = seqNumber1;
        initiator = initiator1;
        encKey = encKey1;
    }

    /**
     * Goes through the six-argument constructor so the same validation runs, then attaches the
     * checksum and header that getChecksumBytes and getHeader hand out in state 3.
     */
    protected MicToken(int state1, MessageProp msgProp1, int seqNumber1, boolean initiator1, EncryptionKey encKey1, byte checksumBytes1[], byte header1[], SignSealAlgorithm cryptoSuite1)
        throws GSSException
    {
        this(state1, msgProp1, seqNumber1, initiator1, encKey1, cryptoSuite1);
        checksumBytes = checksumBytes1;
        header = header1;
    }

    /**
     * Dispatches on the sign algorithm of the derived suite: 4 builds Rc4HmacMicToken, 2 or 5
     * builds ByteArrayKrb5Token, and anything else reports code 14. For example, QOP 0 with a key
     * of encryption type 16 gives suite (5, 8), so sign algorithm 5 selects ByteArrayKrb5Token.
     */
    static MicToken create(int state1, byte buffer[], int offset, int msgLen, MessageProp msgProp1, int seqNumber1, boolean initiator1, 
            EncryptionKey encKey1)
        throws GSSException
    {
        boolean flag = Krb5MechFactory.controlFlag != 0;
        SignSealAlgorithm cryptoSuite1 = cryptoSuiteFromProp(msgProp1, encKey1);
        int i = cryptoSuite1.getSignAlg();
        if(!flag)
            switch(i)
            {
            case 4:
                return new Rc4HmacMicToken(state1, buffer, offset, msgLen, msgProp1, seqNumber1, initiator1, encKey1, cryptoSuite1);

            case 2:
            case 5:
                return new ByteArrayKrb5Token(state1, buffer, offset, msgLen, msgProp1, seqNumber1, initiator1, encKey1, cryptoSuite1);

            default:
                i = 14;
                break;
            }
        // With a nonzero control flag the switch is skipped and the sign algorithm itself is
        // passed as the error code; null is returned after the report.
        ErrorMessages.fail(i, 0, xorString(""), new Integer[0]);
        return null;
    }

    /**
     * Same dispatch as create, but the chosen subclasses read the token from the stream instead of
     * a byte range.
     */
    static MicToken createFromStream(int state1, InputStream stream, MessageProp msgProp1, int seqNumber1, boolean initiator1, 
            EncryptionKey encKey1)
        throws GSSException
    {
        boolean flag = Krb5MechFactory.controlFlag != 0;
        SignSealAlgorithm cryptoSuite1 = cryptoSuiteFromProp(msgProp1, encKey1);
        int i = cryptoSuite1.getSignAlg();
        if(!flag)
            switch(i)
            {
            case 4:
                return new StreamRc4HmacMicToken(state1, stream, msgProp1, seqNumber1, initiator1, encKey1, cryptoSuite1);

            case 2:
            case 5:
                return new StreamKrb5Token(state1, stream, msgProp1, seqNumber1, initiator1, encKey1, cryptoSuite1);

            default:
                i = 14;
                break;
            }
        ErrorMessages.fail(i, 0, xorString(""), new Integer[0]);
        return null;
    }

    /**
     * QOP 0 derives the pair from the key: encryption type 16 gives (5, 8), an RC4-HMAC type gives
     * (4, 7), and any other gives (2, 6). A nonzero QOP is taken as the sign algorithm and paired
     * with its seal value, so explicit QOP 4 yields (4, 7), the same pair the default path picks
     * for an RC4-HMAC key.
     */
    static SignSealAlgorithm cryptoSuiteFor(int qop, EncryptionKey encKey1)
        throws GSSException
    {
        boolean flag = Krb5MechFactory.controlFlag != 0;
        SignSealAlgorithm toReturn;
        if(!flag && qop == 0)
        {
            if(encKey1 == null)
                ErrorMessages.fail(11, 0, xorString(""));
            int eType = encKey1.getEType();
            if(eType == 16)
                toReturn = new SignSealAlgorithm(5, 8);
            else if(EncryptedData.isRc4HMacEncType(eType))
                toReturn = new SignSealAlgorithm(4, 7);
            else
                toReturn = new SignSealAlgorithm(2, 6);
            debug.out(6, (new StringBuffer()).append(xorString("")).append(toReturn).append(xorString("")).append(eType).toString());
            return toReturn;
        }
        // i is overwritten by the switch in the normal branch; it keeps the QOP only on the
        // control-flag path.
        int i = flag ? qop : 0;
        if(flag)
            ErrorMessages.fail(qop, 5, xorString(""), new Integer[0]);
        else
            switch(qop)
            {
            case 5:
                i = 8;
                break;

            case 2:
                i = 6;
                break;

            case 4:
                i = 7;
                break;

            default:
                ErrorMessages.fail(14, 0, xorString(""), new Integer[0]);
                break;
            }
        // The QOP becomes the first (sign) argument, which is what create and createFromStream
        // switch on.
        toReturn = new SignSealAlgorithm(qop, i);
        debug.out(6, (new StringBuffer()).append(xorString("")).append(toReturn).toString());
        return toReturn;
    }

    /**
     * Resolves the suite from the message's requested QOP, so both factories share
     * cryptoSuiteFor's mapping.
     */
    private static SignSealAlgorithm cryptoSuiteFromProp(MessageProp msgProp1, EncryptionKey key)
        throws GSSException
    {
        boolean flag = Krb5MechFactory.controlFlag != 0;
        if(!flag && msgProp1 == null)
            ErrorMessages.fail(14, 0, xorString(""));
        return cryptoSuiteFor(msgProp1.getQOP(), key);
    }

    /**
     * Concatenates headerPrefix, the encoded sign algorithm and trailerMarker. With the two-byte
     * algorithm encoding that parseToken reads, the result is 8 bytes: 01 01, the algorithm bytes,
     * then FF FF FF FF.
     */
    protected byte[] buildSignData()
        throws GSSException
    {
        byte encodedMsgType[] = cryptoSuite.encodeSignAlg();
        byte result[] = new byte[headerPrefix.length + encodedMsgType.length + trailerMarker.length];
        System.arraycopy(headerPrefix, 0, result, 0, headerPrefix.length);
        System.arraycopy(encodedMsgType, 0, result, headerPrefix.length, encodedMsgType.length);
        System.arraycopy(trailerMarker, 0, result, headerPrefix.length + encodedMsgType.length, trailerMarker.length);
        return result;
    }

    /**
     * Appends the same 8 leading bytes to the caller's stream; a null stream is reported through
     * ErrorMessages.report before the write.
     */
    protected void writeTo(ByteArrayOutputStream baos)
        throws GSSException
    {
        if(baos == null)
            ErrorMessages.report(xorString(""));
        byte signData[] = buildSignData();
        baos.write(signData, 0, signData.length);
    }

    /**
     * Expected layout: bytes 0–7 are kept as the header, 0–1 must equal headerPrefix (else code
     * 10), 2–3 hold the sign algorithm, 4–7 are skipped without comparison, and 8–15 are copied as
     * the sequence bytes. A checksum follows: 20 bytes for sign algorithm 5, otherwise 8. So a
     * token needs 36 bytes for algorithm 5 and 24 otherwise. A token shorter than 16 bytes makes
     * System.arraycopy throw IndexOutOfBoundsException before the length check is reached.
     */
    protected TokenParts parseToken(byte bytes[])
        throws Exception
    {
        boolean flag = Krb5MechFactory.controlFlag != 0;
        byte headerBytes[] = new byte[8];
        System.arraycopy(bytes, 0, headerBytes, 0, 8);
        byte tokenIDs[] = new byte[headerPrefix.length];
        int i = 0;
        System.arraycopy(bytes, i, tokenIDs, 0, headerPrefix.length);
        if(!flag && !Arrays.equals(tokenIDs, headerPrefix))
            ErrorMessages.fail(10, 0, xorString(""));
        i += headerPrefix.length;
        byte b[] = new byte[flag ? 0 : 2];
        System.arraycopy(bytes, i, b, 0, 2);
        i += 2;
        int signAlg = SignSealAlgorithm.decodeSignAlg(b);
        i += trailerMarker.length;
        byte allBytes[] = new byte[8];
        System.arraycopy(bytes, i, allBytes, 0, 8);
        i += 8;
        int sigSize = (flag ? 0 : signAlg) == 5 ? 20 : 8;
        if(!flag && i + sigSize > bytes.length)
            ErrorMessages.fail(11, 0, xorString(""));
        byte theSignature[] = new byte[flag ? 0 : sigSize];
        System.arraycopy(bytes, i, theSignature, 0, sigSize);
        i += sigSize;
        return new TokenParts(signAlg, headerBytes, allBytes, theSignature);
    }

    abstract void verifyMic(byte msg[], int offset, int length)
        throws GSSException;

    abstract byte[] getToken()
        throws GSSException;

    /**
     * Checksum, header and crypto type share one rule: they are only available in state 3, any
     * other state reports code 16, and with a nonzero control flag the state itself is passed as
     * the error code.
     */
    byte[] getChecksumBytes()
        throws GSSException
    {
        if(Krb5MechFactory.controlFlag == 0)
        {
            if(state == 3)
                return checksumBytes;
            ErrorMessages.fail(16, 0, xorString(""), new Integer[0]);
        } else
        {
            ErrorMessages.fail(state, 3, xorString(""), new Integer[0]);
        }
        return null;
    }

    int getSeqNumber()
    {
        return seqNumber;
    }

    MessageProp getMsgProp()
    {
        return msgProp;
    }

    byte[] getHeader()
        throws GSSException
    {
        if(Krb5MechFactory.controlFlag == 0)
        {
            if(state == 3)
                return header;
            ErrorMessages.fail(16, 0, xorString(""), new Integer[0]);
        } else
        {
            ErrorMessages.fail(state, 3, xorString(""), new Integer[0]);
        }
        return null;
    }

    /**
     * Returns the suite's sign algorithm in state 3; -1 is returned after a failure report.
     */
    int getCryptoType()
        throws GSSException
    {
        if(Krb5MechFactory.controlFlag == 0)
        {
            if(state == 3)
                return cryptoSuite.getSignAlg();
            ErrorMessages.fail(16, 0, xorString(""), new Integer[0]);
        } else
        {
            ErrorMessages.fail(state, 3, xorString(""), new Integer[0]);
        }
        return -1;
    }

    /**
     * The key value depends on the position modulo 5, so applying the method twice restores the
     * input, and an empty string comes back empty.
     */
    private static String xorString(String s)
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
                key = 117;
                break;

            case 1:
                key = 33;
                break;

            case 2:
                key = 50;
                break;

            case 3:
                key = 8;
                break;

            default:
                key = 122;
                break;
            }
            chars[i] = (char)(chars[i] ^ key);
            i++;
        }
        return new String(chars);
    }

    /**
     * First two bytes of every MIC token built here; parseToken rejects a token whose first two
     * bytes differ.
     */
    protected static final byte headerPrefix[];
    /**
     * Four 0xFF bytes written after the sign algorithm; parseToken steps over them without
     * checking their value.
     */
    protected static final byte trailerMarker[];
    protected int seqNumber;
    protected SignSealAlgorithm cryptoSuite;
    protected MessageProp msgProp;
    protected EncryptionKey encKey;
    protected boolean initiator;
    /**
     * Only set by the eight-argument constructor, and read back through getChecksumBytes in state
     * 3.
     */
    protected byte checksumBytes[];
    protected byte header[];
    /**
     * Holds 1, 2 or 3 once construction succeeds; the accessors act only on 3.
     */
    protected int state;
    private static Debug debug;

    static 
    {
        headerPrefix = (new byte[] {
            1, 1
        });
        trailerMarker = (new byte[] {
            -1, -1, -1, -1
        });
        debug = new Debug();
    }
}
