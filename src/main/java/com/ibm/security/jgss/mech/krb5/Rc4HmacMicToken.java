/*
 * Builds and checks MIC tokens for RC4-HMAC keys. An instance is in one of three states, held in
 * the inherited state field: 1 for a token to encode over bytes given to the constructor, 2 for
 * received token bytes to decode, and 3 for a token made by unwrap that holds a parsed header and
 * checksum plus a copy of the token bytes. encode computes an 8-byte keyed checksum of prefix,
 * header and payload, and uses that checksum as the key data of Rc4HmacSeqNumberCipher to encrypt
 * the sequence number. unwrap reverses this, and verifyMic recomputes the checksum over the
 * message and compares.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.ExceptionFactory;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.HmacCipherEncryption;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import javax.crypto.Mac;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

// MIC token of RC4-HMAC keys, its payload protected by a keyed checksum
class Rc4HmacMicToken extends MicToken {
    /**
     * tokenBytes, offset and length describe a slice of the caller's array, kept by reference. In
     * state 1 the slice is the payload to checksum; in state 2 it is the raw token to read.
     */
    private byte[] tokenBytes; // The raw token data
    private int offset;
    private int length;
    /**
     * Filled only when state is 3; getToken hands out this array itself.
     */
    private byte[] payload; // copy of the data in the token bytes

    /**
     * Computed once from the integer 15 and placed before the header in every checksum input, so
     * encode and verifyMic hash the same leading bytes.
     */
    private static final byte[] prefix =
        HmacCipherEncryption.intToLittleEndian(15);

    private Debug debug = new Debug();

    /**
     * Creates a token from raw bytes
     *
     * @param bytes the bytes with the token
     * @param offset offset within the bytes where the token starts
     * @param length length of the bytes comprising the token
     * @param encKey encryption key
     */
    protected Rc4HmacMicToken(int state, byte bytes[], int offset, int length,
	    MessageProp prop, int seqNumber, boolean initiator,
	    EncryptionKey encKey, SignSealAlgorithm suite) throws GSSException {
	super(state, prop, seqNumber, initiator, encKey, suite);
	setData(bytes, offset, length);
    }

    /**
     * Creates a token without token bytes
     */
    protected Rc4HmacMicToken(int state, MessageProp prop, int seqNumber,
                  boolean initiator, EncryptionKey encKey, SignSealAlgorithm suite)
	  throws GSSException {
        super(state, prop, seqNumber, initiator, encKey, suite);
    }

    /**
     * Creates a token holding already parsed data and checksum
     */
    private Rc4HmacMicToken(int state, byte tokenBytes[], int offset, int length,
	    MessageProp prop, int seqNumber, boolean initiator, EncryptionKey encKey,
	    byte[] checksum, byte[] header, SignSealAlgorithm suite)
	    throws GSSException {
	super(state, prop, seqNumber, initiator, encKey, checksum, header, suite);
	setData(tokenBytes, offset, length);
    }

    /**
     * Rejects a null array and a slice running past the array's end. With 20 bytes, offset 16 and
     * length 8, 20 - 16 = 4 is less than 8, so FAILURE is raised. Only state 3 copies the slice
     * into payload; the other states keep the caller's array.
     */
    private void setData(byte bytes[], int offset, int length) throws GSSException {
	if (bytes == null) {
	    ExceptionFactory.throwGSSException(GSSException.FAILURE, 0, decode(""));
	}

	if (bytes.length - offset < length) {
	    ExceptionFactory.throwGSSException(GSSException.FAILURE, 0, decode(""), new Integer[]{});
	}

	this.tokenBytes = bytes;
	this.offset = offset;
	this.length = length;
	if (state == 3) {
	    payload = new byte[length];
	    System.arraycopy(bytes, offset, payload, 0, length);
	}
    }

    // Builds the token from the header, the MIC and the payload checksum
    byte[] encode() throws GSSException {
        // Only a state-1 token can be encoded; any other state gets UNAVAILABLE.
        if (state != 1)
            ExceptionFactory.throwGSSException(GSSException.UNAVAILABLE, 0, decode(""), new Integer[]{});

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The header is built first because it is both written out and hashed into the
            // checksum.
            byte [] header = buildSignData();
            byte[] data = digestPayload(header);
            // The 8-byte payload checksum doubles as the key data for the sequence-number cipher.
            // unwrap therefore decrypts the sequence number with the checksum it reads from the
            // same token.
            Rc4HmacSeqNumberCipher seqCipher = new Rc4HmacSeqNumberCipher(initiator, data, encKey);
            byte[] checksum = seqCipher.encryptSeqNumber(seqNumber);
            bos.write(header);   //write the header into the output stream
            bos.write(checksum); //write the MIC into the output stream
            // The token holds the header, then the encrypted sequence number, then the checksum.
            // unwrap gets these back from parseToken as header, encrypted sequence number and
            // checksum.
            bos.write(data);
            return encodeToken(bos.toByteArray());
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            ExceptionFactory.throwGSSException(GSSException.FAILURE, 0, decode(""), new String[]{});
        }
	return null;
    }

    /**
     * Requires state 2. It reads the token from the stored slice and hands it to unwrap, which
     * returns a new state-3 token instead of changing this one.
     */
    DesKeys decode() throws GSSException {
        if (state != 2)
            ExceptionFactory.throwGSSException(GSSException.FAILURE, 0, decode(""), new Integer[]{});
	byte[] token = DesKeys.readTokenBytes(tokenBytes, offset, length);
	return unwrap(token);
    }

    /**
     * Parses the given token and returns a new token holding its data,
     * its checksum and the sequence number taken from the MIC.
     */
    protected DesKeys unwrap(byte[] reallyBytes) throws GSSException {
        try {
            TokenParts parts = parseToken(reallyBytes);
            // Only signing algorithm 4 is accepted; any other value is reported as BAD_QOP.
            int type = parts.getAlgorithm();
	    if (type != 4)
	        ExceptionFactory.throwGSSException(GSSException.BAD_QOP, 0, decode(""), new Integer[]{});
	        // The received checksum is the key data, just as encode keyed the sequence-number
	        // encryption with the same checksum. decryptSeqNumber also checks the direction bytes.
	        Rc4HmacSeqNumberCipher seqCipher = new Rc4HmacSeqNumberCipher(initiator, parts.getChecksum(), encKey);
            int seqNumber = seqCipher.decryptSeqNumber(parts.getEncryptedSeqNumber());
	        // MessageProp(false) marks the result as carrying no confidentiality.
	        MessageProp prop = new MessageProp(false);

            // The new token spans all of reallyBytes and keeps the header and checksum for
            // verifyMic. cryptoSuiteFor picks its suite from the algorithm and the key.
            return new Rc4HmacMicToken(3, reallyBytes, 0, reallyBytes.length, prop, seqNumber, initiator, encKey, parts.getChecksum(), parts.getHeader(), cryptoSuiteFor(type, encKey));
	    } catch (GSSException e) {
            	throw e;
	    } catch (Exception e) {
            	ExceptionFactory.throwGSSException(GSSException.FAILURE, 0, decode(""), new String[]{});
	    }
		return null;
    }

    /**
     * Checksums the slice given to the constructor, which is the payload when encoding.
     */
    private byte[] digestPayload(byte[] header_bytes) throws Exception {
        return computeChecksum(header_bytes, tokenBytes, offset, length);
    }

    /**
     * Produces the 8-byte checksum that encode writes and verifyMic compares. The message is the
     * slice token[offset, offset + length). For example, an 8-byte header and a 100-byte message
     * give pk a length of prefix.length + 108.
     */
    private byte[] computeChecksum(byte[] header_bytes, byte[] token, int offset, int length)
                         throws  Exception
    {
        debug.out(7, decode(""));

        byte[] payload = token;
        int off = offset;
        int len = length;

        debug.out(7, header_bytes);
        debug.out(7, payload);
        debug.out(7, decode("") + off + decode("") + len);

        debug.out(7, decode(""));
        debug.out(7, prefix);

        // prefix ++ header ++ payload
        byte[] pk = new byte[prefix.length + header_bytes.length + len];
        System.arraycopy(prefix, 0, pk, 0, prefix.length);
        System.arraycopy(header_bytes,0, pk, prefix.length , header_bytes.length);
        System.arraycopy(payload,off,pk,(prefix.length + header_bytes.length), len);

        debug.out(7, decode(""));
        debug.out(7, pk);

        MessageDigest md = MessageDigest.getInstance(decode(""));
        // P is the plain digest of the whole input; only the two HMAC steps below use the key.
        byte[] P = md.digest(pk);

        Mac mac = Mac.getInstance(decode(""));

        // first digest the constant with the session key
        byte[] T = HmacCipherEncryption.hmacDigest(mac, encKey.getBytes(),
            HmacCipherEncryption.EMPTY_BYTES);
        //now digest P with the result
        T = HmacCipherEncryption.hmacDigest(mac, T, P);

        //if T is more than 8 bytes, truncate it
        byte[] cksum;
        // A 16-byte HMAC result keeps bytes 0 to 7, a result of exactly 8 bytes is used as is, and
        // a shorter one fails the next check.
        if (T.length > 8) {
            cksum = new byte[8];
            System.arraycopy(T, 0, cksum, 0, 8);
        }
        else
            cksum = T;

        if (cksum.length != 8) {
            ExceptionFactory.throwGSSException(GSSException.FAILURE, 0, decode(""), new Integer[]{});
        }

        debug.out(7, decode(""));
        debug.out(7, cksum);

        return cksum;
    }

    // Verify the integrity of the payload
    void verifyMic(byte[] bytes, int offset, int length)
	    throws GSSException {
        try {
            // Uses the header and checksum kept by the state-3 constructor, so call this on the
            // token unwrap returned. The message slice comes from the caller, not from the token.
            byte[] T = computeChecksum(header, bytes, offset, length);

            debug.out(7, decode(""));
            debug.out(7, checksumBytes);

            // Any differing byte gives BAD_MIC. Exceptions other than GSSException become FAILURE.
            if (!MessageDigest.isEqual(T, checksumBytes)) {
                ExceptionFactory.throwGSSException(GSSException.BAD_MIC, 0, decode(""));
            }

        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            ExceptionFactory.throwGSSException(GSSException.FAILURE, 0, decode(""), new String[]{});
        }

    }

    // returns the copied token bytes (only in state 3)
    byte[] getToken() throws GSSException {
	// Only a token made by unwrap is in state 3. Callers receive the internal array, not a copy.
	if (state == 3) {
		   return payload;
	}
        ExceptionFactory.throwGSSException(GSSException.UNAVAILABLE, 0, decode(""), new Integer[]{});
	return null;
    }

    // XOR-decodes a string constant
    private static String decode(String str) {
        // Each char is XORed with a key chosen by its index modulo 5, so index 7 uses the key of
        // case 2. Applying the method twice returns the input.
        char[] chars = str.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 125;
                    break;
                case 1:
                    key = 19;
                    break;
                case 2:
                    key = 21;
                    break;
                case 3:
                    key = 124;
                    break;
                default:
                    key = 42;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars);
    }
    }
