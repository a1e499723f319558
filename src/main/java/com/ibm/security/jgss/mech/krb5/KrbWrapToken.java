/*
 * Builds and parses wrap tokens using the session key, sequence number, initiator flag and
 * sign/seal algorithm held by the WrapToken superclass. For a type 1 token, encode puts a random
 * confounder before the payload and padding after it, then computes a MIC over the header and that
 * block. It then writes the sequence-number bytes derived from the MIC, the MIC itself, and the
 * block either as plaintext or encrypted. For a type 2 token, decode hands the bytes to unwrap,
 * which decrypts according to the seal algorithm, checks the MIC, strips the confounder and
 * padding, and returns a type 3 token whose plaintext getData returns.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.ErrorMessages;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.crypto.Des3Crypto;
import com.ibm.security.krb5.internal.crypto.RandomBytes;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Wrap token: signature for message integrity or privacy.
 *
 */
class KrbWrapToken extends WrapToken {
    static final int CHECKSUM_SIZE = 24;
    static final int BLOCK_SIZE = 8; // cipher block size
    /**
     * Length of the random prefix that encode adds and unwrap drops from the front of the data
     * block.
     */
    private static final int CONFOUNDER_SIZE = 8;

    /**
     * Holds a private copy of the plaintext; it is set only for type 3 tokens.
     */
    private byte[] token;
    private byte[] payload;
    private int payloadOffset;
    private int payloadLength;

    private Debug debug = new Debug();

    KrbWrapToken(int tokenType, byte[] payload, int offset, int len,
                MessageProp msgprop, int seqNumber, boolean initiator,
                EncryptionKey sessionKey, SignSealAlgorithm signSealAlg)
		throws GSSException {

	super(tokenType, msgprop, seqNumber, initiator, sessionKey, signSealAlg);

	// The null check has to come before the bounds check, which reads payload.length.
	if (payload == null)
	    ErrorMessages.throwGSSException(
				GSSException.FAILURE, 0,
                                decode(""));
	if (payload.length - offset < len)
	    ErrorMessages.throwGSSException(
				GSSException.FAILURE, 0,
                                decode(""),
                                new Integer[]{});
        // The caller's array is kept by reference, not copied, so changes to it before encode or
        // decode runs end up in the token.
        this.payload = payload;
        payloadOffset = offset;
        payloadLength = len;
	// Only type 3 tokens, the kind unwrap returns, copy their slice, so getData returns an array
	// that does not share storage with the input.
	if (tokenType == 3) {
	    token = new byte[len];
	    System.arraycopy(payload, offset, token, 0, len);
	}
    }

    /**
     * Constructs a token without payload data.
     */
    protected KrbWrapToken(int tokenType, MessageProp msgprop,
                        int seqNumber, boolean initiator, EncryptionKey sessionKey,
                        SignSealAlgorithm signSealAlg)
	throws GSSException {
	// super does the rest of the work
	super(tokenType, msgprop, seqNumber, initiator, sessionKey, signSealAlg);
    }

    /**
     * Only type 3 tokens carry plaintext; every other type is rejected with FAILURE.
     */
    byte[] getData()  throws GSSException {
	if (tokenType == 3) {
            return token;
        }
	ErrorMessages.throwGSSException(
                        GSSException.FAILURE, 0,
                        decode(""),
                        new Integer[]{});
        return null;
    }

    byte[] encode() throws GSSException {
	// Only type 1 tokens can be serialized; any other type is rejected with FAILURE before any
	// work is done.
	if (tokenType != 1) {
	    ErrorMessages.throwGSSException(GSSException.FAILURE, 0,
                                decode(""),
                                new Integer[]{});
	}

	try {
	  ByteArrayOutputStream bos = new ByteArrayOutputStream();
	  byte[] header = buildHeader();
	  bos.write(header);
	  // Padding always adds 1 to 8 bytes, so the block is a whole number of 8-byte blocks: 13
	  // payload bytes give pad 5 and padSize 3, so the block is 8+13+3=24; 16 bytes give pad 0 and
	  // padSize 8, so the block is 32.
	  int pad =  payloadLength % BLOCK_SIZE;
	  int padSize = (pad==0) ? BLOCK_SIZE : (BLOCK_SIZE - pad);
	  // assemble confounder+payload+padding
	  byte[] concatArray =
		new byte[CONFOUNDER_SIZE + payloadLength + padSize];
	  // A fresh confounder on each call makes two wraps of the same payload produce different
	  // blocks.
	  byte[] confounder = RandomBytes.generate(CONFOUNDER_SIZE);

	  byte[] padSpace =
		new byte[padSize];
	  // Every pad byte holds the pad count, which unwrap reads back from the final byte to know
	  // how much to strip.
	  for (int i=0; i < padSize; i++) {
		padSpace[i] = (byte)padSize;
	  }
	  System.arraycopy(confounder, 0, concatArray, 0, CONFOUNDER_SIZE);
	  System.arraycopy(payload, payloadOffset, concatArray,
		CONFOUNDER_SIZE, payloadLength);
	  System.arraycopy(padSpace, 0, concatArray,
		CONFOUNDER_SIZE+payloadLength, padSize);

	  // checksum on padded confounder+payload
	  int checksumType = cipher.getSignAlg();
	  // The MIC covers the header and the whole padded block, confounder included, using the
	  // signing algorithm of the cipher suite.
	  byte[] CKSum = new KerberosMic(header, concatArray,
                                              key, checksumType).computeMic();
	debug.out(10, decode(""));
	debug.out(10, CKSum);
	// encrypt checksum
	byte[] encCksum = (new SeqNumberCipher().encryptSeqNumber(seqNumber,
                                                                 initiator, CKSum, key));
	// put checksum into token
	debug.out(10, decode(""));
	debug.out(10, encCksum);
	// After the header, the layout is: bytes from encryptSeqNumber, which take the MIC as an
	// input, then the MIC, then the data block. unwrap reads these parts back in the same order.
	bos.write(encCksum);
	bos.write(CKSum);
        if (!prop.getPrivacy()) {
            // not confidential - write plaintext
            bos.write(concatArray);
	}
	else {
                // Seal algorithm 8 seals through EncryptedData with the constant 22, which unwrap
                // also passes to Des3Crypto.decryptMessage, so the two sides must agree. Any other
                // algorithm goes through cipher with the xorMask key.
                if (cipher.getSealAlg() == 8) {
                  byte encBuf[] = (new EncryptedData(
                                                  key,
                                                  concatArray,
                                                  null, 22)).getBytes();
                  bos.write(encBuf);
                } else {
                  byte encBuf[] = cipher(Cipher.ENCRYPT_MODE, concatArray,
                                         xorMask(key.getBytes()));
                  bos.write(encBuf);
                }
	}
	    // encodeToken wraps the assembled body into the final token bytes.
	    return encodeToken(bos.toByteArray());
	}
	catch (GSSException e) {
            // A GSSException is rethrown as it is, so the generic handler below does not replace
            // its major code.
            throw e;
	}
        catch (KrbException e) {
	    // The Kerberos return code is kept as the minor status.
	    ErrorMessages.throwGSSException(
				GSSException.FAILURE, e.returnCode(), decode(""),
                                new String[]{}
            );
	}
        catch (Exception e) {
	    // Any other failure, such as a stream write error, is reported as FAILURE with minor
	    // status 0.
	    ErrorMessages.throwGSSException(
				GSSException.FAILURE, 0, decode(""),
                                new String[]{}
            );
	}
	return null;
    }

    /**
     * This no-argument decode parses the token and is separate from the private decode(String). It
     * accepts only type 2 tokens and reads the token bytes from the stored slice.
     */
    DesKeys decode()  throws GSSException {
	if (tokenType != 2) {
	    ErrorMessages.throwGSSException(
                    GSSException.FAILURE, 0,
                    decode(""),
                    new Integer[]{}
            );
	}
	return unwrap(DesKeys.readTokenBytes(payload, payloadOffset,
                                              payloadLength));
    }

    /**
     * The steps run in this order: parse the header, decrypt, verify the MIC over the decrypted
     * block, strip the confounder and padding, recover the sequence number, then build the result.
     */
    protected DesKeys unwrap(byte[] data) throws GSSException {
	try {
	    ParsedToken token = parseHeader(data);
	    debug.out(10, decode(""));
	    boolean privacy = true;
	    int csRecd = token.getSealAlgorithm();
	    byte[] dataRecd = null;
            // The seal algorithm in the header picks the decryption: 8 and 6 decrypt and set
            // privacy, 9 takes the data as it is without privacy, and any other value raises
            // BAD_QOP with the value appended to the message.
            if (csRecd == 8) {
                // decrypt
                Des3Crypto cipher = new Des3Crypto();
	        cipher.decryptMessage(token.getData(), key.getBytes(), null,
				      22);

                dataRecd = cipher.extractPlainText(null);
            } else if (csRecd == 6) {
                // decrypt
                byte key1[] = key.getBytes();
                byte xorKey[] = xorMask(key1);
                dataRecd = cipher(Cipher.DECRYPT_MODE,
                                  token.getData(), xorKey);
                privacy = true;
            } else {
                if (csRecd == 9) {
	           // no encryption
	            privacy = false;
	            dataRecd = token.getData();
	        } else {
		    throw new GSSException(GSSException.BAD_QOP, 0,
						decode("") + csRecd);
		}
           }

	    // recompute checksum

	    debug.out(10, decode(""));
	    // The MIC is recomputed over the received header and the decrypted block with the header's
	    // signing algorithm, so decryption must finish first.
	    KerberosMic cs = new KerberosMic(token.getHeader(),
                                                          dataRecd, key, token.getSignAlg()).buildToken();

            // verify checksum
            if (!cs.verifyChecksum(token.getChecksum()))
		ErrorMessages.throwGSSException(
			    GSSException.BAD_MIC, 0, decode(""));
            debug.out(10, decode(""));

	    // strip confounder and padding
	    if (dataRecd == null || dataRecd.length <= CONFOUNDER_SIZE)
		ErrorMessages.throwGSSException(
			    GSSException.DEFECTIVE_TOKEN, 0, decode(""));
	    // Read as a signed byte, a final byte above 127 becomes negative and fails the padLen < 1
	    // test. For example, a 24-byte block ending in 3 leaves 24-8-3=13 payload bytes.
	    int padLen = dataRecd[dataRecd.length-1];
	    if (padLen < 1 || padLen > BLOCK_SIZE
			|| padLen > dataRecd.length - CONFOUNDER_SIZE)
		ErrorMessages.throwGSSException(
			    GSSException.DEFECTIVE_TOKEN, 0, decode(""));
	    int payloadLen = dataRecd.length - CONFOUNDER_SIZE - padLen;
	    byte[] payload = new byte[payloadLen];
	    System.arraycopy(dataRecd, CONFOUNDER_SIZE, payload, 0,
								payload.length);

            // The sequence number is recovered with the recomputed checksum, which matches the
            // received one once verification has passed.
            int seqNumber =
		new SeqNumberCipher().decryptSeqNumber(token.getEncryptedSeqNumber(),
		initiator, cs.getChecksum(), key);

            // Privacy on the result reports whether the block was encrypted, as set by the
            // seal-algorithm branch above.
            MessageProp msgprop = new MessageProp(false);
            msgprop.setPrivacy(privacy);
            // The result is a type 3 token, so its constructor copies the plaintext. Its cipher
            // suite is rebuilt from the received seal algorithm.
            return new KrbWrapToken(3, payload, 0,
				payload.length,
				msgprop,
				seqNumber,
				initiator,
				key,
				WrapToken.cipherSuiteFor(csRecd, key));

	}
        catch (GSSException e) {
            throw e;
        }
        catch (Exception e) {
	    ErrorMessages.throwGSSException(
				GSSException.FAILURE, 0, decode(""),
                                new String[]{}
            );
		return null;
	}
    }

    /**
     * Derives the sealing key: the first eight key bytes, each XOR-ed
     * with 0xF0.
     */
    private byte[] xorMask(byte[] keyBytes) throws GSSException {
        int size = BLOCK_SIZE;
        // A null key or one shorter than eight bytes is rejected because the loop always reads
        // eight bytes; any bytes after the eighth are ignored.
        if (keyBytes == null) {
            ErrorMessages.throwGSSException(
                            GSSException.FAILURE, 0, decode(""));
        } else if (keyBytes.length < BLOCK_SIZE) {
            ErrorMessages.throwGSSException(
                            GSSException.FAILURE, 0, decode(""));
        }
        byte[] xorKey = new byte[size];
        for (int i = 0; i < BLOCK_SIZE; i++) {
            xorKey[i] = (byte)(keyBytes[i] ^ 0xF0);
        }
        return xorKey;
    }

    /**
     * Encrypts or decrypts a byte array with the given key bytes and a zero IV.
     */

    private byte[] cipher(int cipherState, byte[] plainText, byte[] key)
           throws GSSException {
        try {
            SecretKey keyValue = DesKeys.toSecretKey(key);
            byte[] iv = new byte[BLOCK_SIZE];
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            // The transformation name comes from decode. Using the same IV in both modes is what
            // lets unwrap reverse what encode produced.
            Cipher krb5Cipher = Cipher.getInstance
                                        (decode(""));
            krb5Cipher.init(cipherState, keyValue, ivSpec, new
                                                         SecureRandom());
            return krb5Cipher.doFinal(plainText);
        } catch (Exception e) {
            // Any cipher error, including a bad key or transformation, becomes FAILURE with minor
            // status 0.
            ErrorMessages.throwGSSException(
                            GSSException.FAILURE, 0,
                            decode(""),
                            new String[]{});
        }
        return null;
    }

    /**
     * Decodes an obfuscated string constant.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask cycles through five values by character position, and XOR is its own
            // inverse, so decoding twice gives back the input.
            switch (i % 5) {
                case 0:
                    mask = 119;
                    break;
                case 1:
                    mask = 102;
                    break;
                case 2:
                    mask = 60;
                    break;
                case 3:
                    mask = 125;
                    break;
                default:
                    mask = 120;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars);
    }
}
