/*
 * Builds and reads the GSS tokens of a Kerberos 5 context: a two-byte token ID followed by the DER
 * encoding of an AP-REQ, AP-REP or KRB-ERROR message. An instance carries two tags: tokenKind,
 * checked against the three TYPE_ constants at construction and gating which operations are
 * allowed, and messageType, which records which message the instance holds. On the initiator,
 * encode() builds an authenticator whose checksum comes from buildChecksum(), wraps it in an
 * AP-REQ and prefixes the ID. A peer's bytes go into the byte-array constructor, and decode()
 * splits off the ID and returns a new token holding the parsed message. parseToken() reverses the
 * checksum layout and fills authData, seqNumber and krbCred for the guarded getters, with failures
 * reported through ErrorMessages.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APRep;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.KRBCred;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.jgss.i18n.ErrorMessages;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;

/*
 * Abstraction of a token. Provides facilities to create tokens, encode and decode them.
 */
class Krb5Token extends DesKeys {

    // The following indicate the flags, token ID values and other fields in a message.
    public static final int CHECKSUM_TYPE = 0x00008003;
    /**
     * Smallest checksum value parseToken accepts: a 4-byte binding length, 16 binding bytes and a
     * 4-byte sequence number, 4 + 16 + 4 = 24. That is the exact size when no credentials are
     * delegated.
     */
    public static final int MIN_TOKEN_LENGTH = 24;
    /**
     * Value written into the four-byte length field that leads the checksum; parseToken rejects
     * any other value there.
     */
    public static final int BINDING_LENGTH   = 16;

    static final byte PAD_BYTE = 0x00;

    /**
     * Prefixes written by encode() ahead of the DER message and matched by decode() to pick the
     * parser, so an encoded AP-REQ token starts 0x01 0x00.
     */
    public static final byte [] AP_REQ_TOKEN_ID    = {0x01, 0x00};
    public static final byte [] AP_REP_TOKEN_ID    = {0x02, 0x00};
    public static final byte [] KRB_ERROR_TOKEN_ID = {0x03, 0x00};
	
    public static final int     TOKEN_ID_LENGTH    = 2;

    /*The type of this token. */
    static final int TYPE_UNSET     = 0;
    static final int TYPE_AP_REQ    = 1;
    static final int TYPE_AP_REP    = 2;
    static final int TYPE_KRB_ERROR = 3;

	private APRep           apRep   = null;
	private APReq           apReq   = null;
	private KRBError        krbError = null;
	/**
	 * tokenBytes, tokenOffset and tokenLength are set only by the byte-array constructor, which
	 * copies that slice into rawToken; decode() reads rawToken, not these fields.
	 */
	private byte []         tokenBytes = null; 
	private int             tokenOffset = 0;
	private int             tokenLength = 0;
	/**
	 * Records which message this instance holds. Every constructor sets it except the byte-array
	 * one, where it stays TYPE_UNSET; the getters and encode() check it.
	 */
	private int             messageType = TYPE_UNSET;
	private byte []         pendingBytes = null;   
	private APOptions       apOptions = null;
	private int             initSeqNumber = 0;
	private Krb5ChannelBinding channelBinding = null;
	/**
	 * authData, seqNumber and krbCred are filled by parseToken on the reading side; seqNumber and
	 * krbCred are also set by the initiator constructor for buildChecksum.
	 */
	private byte []         authData = null;
	private int             seqNumber = 0;
	private KRBCred         krbCred = null;
	private Authenticator   authenticator = null;
	private Credentials     credentials = null;
    private byte []         rawToken = null;	
    /**
     * Passed to the Authenticator in encode(). The authenticator itself is encrypted with the
     * credentials' session key, held in a local variable of the same name.
     */
    private EncryptionKey   sessionKey = null;
    
    /**
     * Set only when the given kind is TYPE_AP_REQ, TYPE_AP_REP or TYPE_KRB_ERROR. encode()
     * requires TYPE_AP_REQ, decode() requires TYPE_AP_REP, and the checksum getters require
     * TYPE_KRB_ERROR.
     */
    private int             tokenKind;      

    /*
     * Useful to create a token on initiator.
     */
	Krb5Token(int kind,
			  APOptions apOptions,
			  Credentials credentials, 
			  int initSeqNumber, 
			  Krb5ChannelBinding channelBindingIn,
			  int seqNumberIn, 
			  KRBCred krbCred,
			  EncryptionKey sessionKey) throws GSSException  {
		super();
		// Like every constructor, this rejects a kind outside the three TYPE_ constants before
		// storing it, so TYPE_UNSET is refused.
		if (kind != TYPE_AP_REQ && kind != TYPE_AP_REP && kind != TYPE_KRB_ERROR) {
            ErrorMessages.throwException(11, 0, decodeText(""), new Integer [] {});
		}
		else {
			this.tokenKind = kind;
		}
		// The initiator form holds an AP-REQ whatever kind is given; apReq stays null, so encode()
		// builds the request later.
		messageType = TYPE_AP_REQ;
		this.apOptions = apOptions;
		this.credentials = credentials;
		this.initSeqNumber = initSeqNumber;
		this.channelBinding = channelBindingIn;
		this.seqNumber = seqNumberIn;
		this.krbCred = krbCred;
		this.sessionKey = sessionKey;
	}

	/*
	 * Useful to create  a token on acceptor.
	 */
	Krb5Token(int kind, APReq apReq) throws GSSException {
		super();
		if (kind != TYPE_AP_REQ && kind != TYPE_AP_REP && kind != TYPE_KRB_ERROR) {
            ErrorMessages.throwException(11, 0, decodeText(""), new Integer [] {});
		}
		else {
			this.tokenKind = kind;
		}
		// Holds an already decoded AP-REQ, so encode() re-encodes it instead of building a new
		// authenticator.
		this.apReq = apReq;
		messageType = TYPE_AP_REQ;
	}

	/*
	 * The one to create a token on acceptor side with passed in AP-REP message.
	 */
	Krb5Token(int kind, APRep apRepIn) throws GSSException {
		super();
		if (kind != TYPE_AP_REQ && kind != TYPE_AP_REP && kind != TYPE_KRB_ERROR) {
            ErrorMessages.throwException(11, 0, decodeText(""), new Integer [] {});
		}
		else {
			this.tokenKind = kind;
		}
		this.apRep = apRepIn;
		messageType = TYPE_AP_REP;
	}

	/*
	 * Error Token.
	 */
	Krb5Token(int kind, KRBError krbErrorIn) throws GSSException {
		super();
		if (kind != TYPE_AP_REQ && kind != TYPE_AP_REP && kind != TYPE_KRB_ERROR) {
            ErrorMessages.throwException(11, 0, decodeText(""), new Integer [] {});
		}
		else {
			this.tokenKind = kind;
		}
		this.krbError = krbErrorIn;
		messageType = TYPE_KRB_ERROR;
	}

	/* Create a token on initiator side with the token bytes that came in the request.     */
	Krb5Token(int kind, byte [] tokBytes, int offset, int tlen) throws GSSException {
		super();
		if (kind != TYPE_AP_REQ && kind != TYPE_AP_REP && kind != TYPE_KRB_ERROR) {
            ErrorMessages.throwException(11, 0, decodeText(""), new Integer [] {});
		}
		else {
			this.tokenKind = kind;
		}
		this.tokenBytes = tokBytes;
		this.tokenOffset = offset;
		this.tokenLength = tlen;

		/* Save the token bytes for later use in decoding the token.
		 */
		rawToken = new byte [tlen];
		// Copies tlen bytes starting at offset, so later changes to the caller's array don't
		// affect decode(). If offset + tlen runs past the array, arraycopy throws
		// IndexOutOfBoundsException here, outside any catch.
		System.arraycopy(tokenBytes, tokenOffset, rawToken, 0, tlen);

	}

	byte [] encode() throws GSSException {
		byte [] completeToken = null;
		byte [] objectBytes   = null;
		byte [] tokenIDBytes  = null;
		
		// Only a TYPE_AP_REQ kind may encode; which message gets written is chosen by messageType,
		// not by kind.
		if ((tokenKind != TYPE_AP_REQ)) {
            ErrorMessages.throwException(11, 0, decodeText(""), new Integer [] {});
		}
		try {
			switch (messageType) {
			case TYPE_AP_REQ:
				tokenIDBytes = AP_REQ_TOKEN_ID;
				if (apReq == null) { /* On initiator create a new request.*/
					/* Create an authenticator and store it.*/
					byte [] checksumBytes = buildChecksum();
					KerberosTime kerbTime = new KerberosTime(true);
					// Client and realm come from the credentials, and the microsecond part and
					// time come from one KerberosTime. The sessionKey field and initSeqNumber are
					// also passed in, and the result is kept for getAuthenticator().
					authenticator = new Authenticator(credentials.getClient().getRealm(), credentials.getClient(), new Checksum(checksumBytes, CHECKSUM_TYPE), kerbTime.getMicroSeconds(), kerbTime, 
							sessionKey,
							new Integer(initSeqNumber), null);
					
					EncryptedData apReqEncAuthenticator = null;
					// This local hides the sessionKey field: the authenticator is encrypted with
					// the credentials' session key, and both branches encrypt it the same way.
					EncryptionKey sessionKey = credentials.getSessionKey();
			        if (EncryptedData.isDesEncType(sessionKey.getEType())) {
			        	apReqEncAuthenticator = new EncryptedData(sessionKey, 
				                  authenticator.asn1Encode(), 
				                  11);
			        }
			        else {
			        	apReqEncAuthenticator = new EncryptedData(sessionKey, 
				                  authenticator.asn1Encode(), 
				                  11);
			        }
			        

					// Stored in apReq, so a second encode() on this instance re-encodes the same
					// request through the else branch instead of making a new authenticator.
					apReq = new APReq(apOptions, credentials.getTicket(), apReqEncAuthenticator);
					objectBytes = apReq.asn1Encode();
				} else {  /* On the acceptor side, we already have a token.     */
					objectBytes = apReq.asn1Encode();
				}
				break;
			case TYPE_AP_REP:
				tokenIDBytes = AP_REP_TOKEN_ID;
				if (apRep != null) {
					objectBytes = apRep.asn1Encode();
				}
				else {
                    ErrorMessages.throwException(11, 0, decodeText(""), new Integer [] {});
				}
				break;
			case TYPE_KRB_ERROR:
				tokenIDBytes = KRB_ERROR_TOKEN_ID;
				if (krbError != null) {
					objectBytes = krbError.asn1Encode();
				}
				else {
                    ErrorMessages.throwException(11, 0, decodeText(""), new Integer [] {});
				}
				
				break;
			default:
                ErrorMessages.throwException(11, 0, decodeText(""), new Integer [] {});
				break;
			}
			// Output layout is two ID bytes, then the DER bytes. For example, a 300-byte AP-REP
			// encoding gives a 302-byte token starting 0x02 0x00.
			ByteArrayOutputStream fullToken = new ByteArrayOutputStream();
			fullToken.write(tokenIDBytes, 0, TOKEN_ID_LENGTH);
			fullToken.write(objectBytes, 0, objectBytes.length);
			completeToken = fullToken.toByteArray();
		} catch (GSSException gsse) {
			throw gsse;
		}
		catch (KrbException krbse) {
            ErrorMessages.throwException(11, krbse.returnCode(), decodeText(""), new String [] {});
		}
		catch(Exception e) { 
            ErrorMessages.throwException(11, 0, decodeText(""), new String [] {});
		}
		return completeToken;
	}

	Krb5Token decode() throws GSSException {
		Krb5Token rToken = null;

		// Decoding needs a TYPE_AP_REP kind and rawToken, which only the byte-array constructor
		// fills. On any other instance rawToken is null, and the resulting exception lands in the
		// generic catch.
		if ((tokenKind != TYPE_AP_REP)) {
            ErrorMessages.throwException(11, 0, decodeText(""), new Integer [] {});
		}
		try {
			/* Decode the token
			 */
			byte [] tokenID = new byte [TOKEN_ID_LENGTH];
			System.arraycopy(rawToken, 0, tokenID, 0, TOKEN_ID_LENGTH);
			// A rawToken shorter than two bytes makes these copies fail, which is reported through
			// the generic catch; exactly two bytes gives an empty object to parse.
			byte [] tokenObject = new byte [rawToken.length - TOKEN_ID_LENGTH];
			System.arraycopy(rawToken, TOKEN_ID_LENGTH, tokenObject, 0, tokenObject.length);
			// Each branch wraps the parsed message in a new token of kind TYPE_KRB_ERROR. Its
			// messageType, set by the matching constructor, tells the caller which message
			// arrived, and that kind is what the checksum getters require.
			if (Arrays.equals(tokenID, AP_REQ_TOKEN_ID)) {
				rToken = new Krb5Token(TYPE_KRB_ERROR, new APReq(tokenObject));
			}
			else if (Arrays.equals(tokenID, AP_REP_TOKEN_ID)) {
				rToken = new Krb5Token(TYPE_KRB_ERROR, new APRep(tokenObject));
			}
			else if (Arrays.equals(tokenID, KRB_ERROR_TOKEN_ID)) {
				rToken = new Krb5Token(TYPE_KRB_ERROR, new KRBError(tokenObject));
			}
			else {
	            // An unrecognised ID is reported with major code 10 instead of the 11 used for
	            // other failures.
	            ErrorMessages.throwException(10, 0, decodeText(""), new String [] {});
			}
		} catch (GSSException gsse) {
			throw gsse;
		}
		catch (KrbException krbse) {
            ErrorMessages.throwException(11, krbse.returnCode(), decodeText(""), new String [] {});
		}
		catch(Exception e) { 
            ErrorMessages.throwException(11, 0, decodeText(""), new String [] {});
		}
		return rToken;
	}

	int getMessageType() {
		return messageType;
	}

	/**
	 * Each message getter returns its field only when messageType matches, and reports code 16
	 * otherwise.
	 */
	APRep getApRep() throws GSSException {
		APRep rapRep = null;
		if (messageType != TYPE_AP_REP) {
            ErrorMessages.throwException(16, 0, decodeText(""), new Integer [] {});
		}
		else {
			rapRep = apRep;
		}
		return rapRep;
	}

	APReq getApReq() throws GSSException {
		APReq rapReq = null;
		if (messageType != TYPE_AP_REQ) {
            ErrorMessages.throwException(16, 0, decodeText(""), new Integer [] {});
		}
		else {
			rapReq = apReq;
		}
		return rapReq;
	}

	KRBError getKrbError() throws GSSException {
		KRBError rKrbError = null;
		if (messageType != TYPE_KRB_ERROR) {
            ErrorMessages.throwException(16, 0, decodeText(""), new Integer [] {});
		}
		else {
			rKrbError = krbError;
		}
		return rKrbError;
	}

	byte [] getNotSupported() throws GSSException {
        // Reports code 16 on every call; the null return is reached only if that report returns.
        ErrorMessages.throwException(16, 0, decodeText(""), new String [] {});
		return null;
	}

	/*
	 * Create a value for checksum field in the authenticator: a length field,
	 * the channel binding bytes, the sequence number and, if present,
	 * the delegated credentials.
	 */
	private byte [] buildChecksum() throws GSSException {
		// Example for a 16-byte binding, sequence number 7 and no delegation: the length 16 in 4
		// bytes, the binding, then 7 in 4 bytes, 24 bytes in all. With a 300-byte KRB-CRED
		// encoding, 2 option bytes of value 1, 2 length bytes of 300 and the 300 bytes follow, 328
		// in all.
		byte [] checksumBytes = null;
		ByteArrayOutputStream fullChecksum = null;
		try {
			fullChecksum = new ByteArrayOutputStream();

			/* Length of the channel binding field.
			 */
			byte [] bindingLengthBytes = DesKeys.intToBytesOfLength(Krb5Token.BINDING_LENGTH, 4);
			fullChecksum.write(bindingLengthBytes, 0, bindingLengthBytes.length);
			
			byte [] channelBytes = null;
			if (channelBinding == null) {
				channelBytes = Krb5ChannelBinding.getNullBindingBytes();
			}
			else {
				// compute() runs before getBytes() each time a checksum is built for a supplied
				// binding.
				channelBinding.compute();
				channelBytes = channelBinding.getBytes();
            }
			
			fullChecksum.write(channelBytes, 0, channelBytes.length);
			byte [] sequenceNumBytes = DesKeys.intToBytesOfLength(seqNumber, 4);
			fullChecksum.write(sequenceNumBytes, 0, sequenceNumBytes.length);
			
			if (krbCred != null) {
				/* Delegated credentials length is written in a 16-bit integer.
				 */
				byte [] dlgOption = DesKeys.intToBytesOfLength(0x0001, 2);
				fullChecksum.write(dlgOption, 0, dlgOption.length);
				 /* We need to first get credentials in DER before encoding
				  * the length.
				  */
				byte [] delegatedCreds = krbCred.asn1Encode();
				// The credentials are encoded first because their length must be written ahead of
				// them; that length takes two bytes.
				int dlen = delegatedCreds.length;
				byte [] dlgCredsLength = DesKeys.intToBytesOfLength(dlen, 2);
				fullChecksum.write(dlgCredsLength, 0, 2);
				fullChecksum.write(delegatedCreds, 0, delegatedCreds.length);
			}

			checksumBytes = fullChecksum.toByteArray();

		} catch (GSSException gsse) {
			throw gsse;
		}
		catch (KrbException krbse) {
            ErrorMessages.throwException(11, krbse.returnCode(), decodeText(""), new String [] {});
		}
		catch(Exception e) { 
            ErrorMessages.throwException(11, 0, decodeText(""), new String [] {});
		}
		return checksumBytes;
	}
	
	/*
	 * Parses checksum bytes as built by buildChecksum(): the auth data,
	 * the sequence number and any delegated credentials.
     */
	void parseToken(byte [] tokenBytes) throws GSSException {
		// Input shorter than 24 bytes can't hold the length, binding and sequence number, so it is
		// rejected with code 10 before anything is read.
		if (tokenBytes.length < MIN_TOKEN_LENGTH) {
            ErrorMessages.throwException(10, 0, decodeText(""), new Integer [] {});
		}
		try {
			int tindex = 0;
			int bindingLength = DesKeys.bytesToIntOfLength(tokenBytes, 4);
			// The leading length must equal 16. Otherwise a GSSException with major code 10 is
			// thrown directly, its message built around the received and expected lengths.
			if (bindingLength != BINDING_LENGTH) {
				throw new GSSException(10, 0,
						decodeText("") + bindingLength + decodeText("") + BINDING_LENGTH);
			}
			tindex += 4;
			// authData takes the 16 binding bytes at offsets 4 to 19, and the sequence number is
			// read from offsets 20 to 23.
			authData = new byte [bindingLength];
			System.arraycopy(tokenBytes, tindex, authData, 0, bindingLength);
			tindex += bindingLength;
			byte [] seqNumBytes = new byte [4];
			System.arraycopy(tokenBytes, tindex, seqNumBytes, 0, seqNumBytes.length);
			seqNumber = DesKeys.bytesToIntOfLength(seqNumBytes, 4);
			tindex += 4;
			if (tokenBytes.length == MIN_TOKEN_LENGTH) {
				/* No delegated credentials, we're done.
				 */
			}
			else {
				// Any extra bytes must hold at least the two-byte option and the two-byte length,
				// so inputs of 25 to 27 bytes are rejected.
				if (tokenBytes.length < MIN_TOKEN_LENGTH + 4) {
					// Too short to hold the delegation option and length.
                    ErrorMessages.throwException(10, 0, decodeText(""), new Integer [] {});
				}
				// The option value itself is not checked.
				tindex += 2; // Skip the delegation option.
				byte [] dataLengthBytes = new byte [2];
				System.arraycopy(tokenBytes, tindex, dataLengthBytes, 0, dataLengthBytes.length);
				int dataLength = DesKeys.bytesToIntOfLength(dataLengthBytes, 2);
				tindex += 2;
				// The declared length must match the remaining bytes exactly. For a 328-byte
				// input, 328 - 24 - 4 = 300, so only 300 is accepted, and the 300 bytes from
				// offset 28 are then parsed as KRB-CRED.
				if (dataLength != tokenBytes.length - MIN_TOKEN_LENGTH - 4)  {
					// Delegated data length is different than what must be.
                    ErrorMessages.throwException(10, 0, decodeText(""), new Integer [] {});
				}
				byte [] credsBytes = new byte [dataLength];
				System.arraycopy(tokenBytes, tindex, credsBytes, 0, credsBytes.length);
				krbCred = new KRBCred(credsBytes);
			}
		} catch (GSSException gsse) {
			throw gsse;
		}
		catch (KrbException krbse) {
            ErrorMessages.throwException(11, krbse.returnCode(), decodeText(""), new String [] {});
		}
		catch(Exception e) { 
            ErrorMessages.throwException(11, 0, decodeText(""), new String [] {});
		}
	}

	Authenticator getAuthenticator() throws GSSException {
		if (messageType != TYPE_AP_REQ) {
            ErrorMessages.throwException(16, 0, decodeText(""), new Integer [] {});
		}
		// This is the authenticator built by encode(). It is null before encode() runs and on
		// tokens holding a received AP-REQ.
		return authenticator;
	}

	int getSeqNumber() throws GSSException {
		// Requires both an AP-REQ message and kind TYPE_KRB_ERROR, the combination decode()
		// produces for an incoming AP-REQ ID; getKrbCred and getAuthData use the same guard. The
		// values are whatever parseToken left on this instance, or 0 and null before it runs.
		if (messageType != TYPE_AP_REQ || tokenKind != TYPE_KRB_ERROR) {
            ErrorMessages.throwException(16, 0, decodeText(""), new Integer [] {});
		}
		return seqNumber;
	}

	KRBCred getKrbCred() throws GSSException {
		if (messageType != TYPE_AP_REQ || tokenKind != TYPE_KRB_ERROR) {
            ErrorMessages.throwException(16, 0, decodeText(""), new Integer [] {});
		}
		return krbCred;
	}

	byte [] getAuthData() throws GSSException {
		if (messageType != TYPE_AP_REQ || tokenKind != TYPE_KRB_ERROR) {
            ErrorMessages.throwException(16, 0, decodeText(""), new Integer [] {});
		}
		return authData;
	}

    /*
     * Decodes an encoded text by XOR with a repeating five-value key.
     */
    private static String decodeText(String encodedMessage)
    {
        // Each char is XORed with a key picked by its index mod 5 from 112, 124, 4, 78, 70; index
        // 6, for example, uses 124. The length is unchanged, and applying the method twice gives
        // back the input.
        char[] chars = encodedMessage.toCharArray();
        int length = chars.length;
        int i = 0;
        while (i < length)
        {
            int key;
            switch (i % 5)
            {
            case 0: key = 112; break;
            case 1: key = 124; break;
            case 2: key = 4; break;
            case 3: key = 78; break;
            default: key = 70; break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars);
    }

}
