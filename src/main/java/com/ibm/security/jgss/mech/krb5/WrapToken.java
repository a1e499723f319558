/*
 * Builds and parses Kerberos wrap tokens and picks the concrete wrap implementation. The factories
 * resolve a sign/seal pair from the MessageProp QOP and the key, then switch on the seal
 * algorithm. Seal 7 yields the Krb5WrapToken variants, and seal 6, 8 or 9 yields the KrbWrapToken
 * variants, each in a byte-array or a stream form. buildHeader writes the common 8-byte header
 * from the stored cipher and privacy flag. parseHeader reverses that and also extracts the
 * sequence number, the checksum and the remaining message bytes.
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

abstract class WrapToken extends DesKeys
{
  // Token ID
  protected static final byte[] tokenId = { (byte)0x02, (byte)0x01 };
  // Token filler
  protected static final byte[] filler  = { (byte)0xFF, (byte)0xFF };
  // Padding filler when no confidentiality is requested
  protected static final byte[] noPrivacyFiller = { (byte)0xFF, (byte)0xFF };
  // Sequence number
  protected int seqNumber = 0;
  // Sign and Seal algorithms
  protected SignSealAlgorithm cipher = null;
  // Message property
  protected MessageProp prop = null;
  // Indicates whether or not this side is the initiator
  protected boolean initiator = true;
  // Key
  protected EncryptionKey key = null;
  protected byte[] checksum = null;

  /**
   * Accepted values are 1, 2 and 3, checked by the validating constructor.
   */
  protected int tokenType;

  private static Debug debug = new Debug();
  
  /**
   * Rejects a token type outside 1–3 with code 11, a null prop or cipher with code 14, and a null
   * key with code 11; the fields are assigned only after all checks.
   */
  protected WrapToken(int tokenType,
		       MessageProp prop,
		       int seqNumber,
		       boolean initiator,
		       EncryptionKey k,
		       SignSealAlgorithm c) throws GSSException {
	super();
	if (tokenType == 1
		|| tokenType == 2
		|| tokenType == 3) {
	  this.tokenType = tokenType;
	} else {
	  ErrorMessages.throwCode(11, 0, xorString(""), new Integer[]{});
	} // fi
	  
	if (prop == null) ErrorMessages.throwCode(14, 0, xorString(""));
	if (c == null) ErrorMessages.throwCode(14, 0, xorString(""));
	if (k == null) ErrorMessages.throwCode(11, 0, xorString(""));

	this.prop = prop;
	this.cipher = c;
	this.seqNumber = seqNumber;
	this.initiator = initiator;
	this.key = k;
  }

  /**
   * Skips all validation and leaves the field initializers in place: sequence 0, initiator true,
   * null references and tokenType 0.
   */
  protected WrapToken() { }

  /**
   * Dispatches on the seal algorithm: 7 creates Krb5WrapToken, while 6, 8 and 9 create
   * KrbWrapToken. For example, QOP 0 with an RC4-HMAC key resolves to (4, 7) and so picks
   * Krb5WrapToken. Other values report code 14 and leave kt null.
   */
  static WrapToken createFromBytes(int tokenType,
					   byte[] buf, 
					   int offs,
					   int len,
					   MessageProp prop,
					   int seqNumber,
					   boolean initiator,
					   EncryptionKey k) throws GSSException {
	WrapToken kt = null;
		
	SignSealAlgorithm c = cipherSuiteFor (prop, k);

	switch (c.getSealAlg()) {
		case 7:
			kt = new Krb5WrapToken (tokenType, buf, offs, len, prop, seqNumber, initiator, k, c);
			break;
				
		case 6:
		case 8:
		case 9:
			kt = new KrbWrapToken (tokenType, buf, offs, len, prop, seqNumber, initiator, k, c);
			break;
			
		default:
			ErrorMessages.throwCode(14, 0, xorString(""), new Integer[]{});
	}
	return kt;
  }

  /**
   * Same seal-algorithm dispatch as createFromBytes, but the chosen classes read the token from
   * the input stream.
   */
  static WrapToken createFromStream(int tokenType,
					    InputStream in, 
					    MessageProp prop,
					    int seqNumber,
					    boolean initiator,
					    EncryptionKey k) throws GSSException {	
			
	WrapToken wt = null;
	SignSealAlgorithm c = cipherSuiteFor (prop, k);

	switch (c.getSealAlg()) {
	  case 7:
		wt = new Krb5WrapTokenStream (tokenType, in, prop, seqNumber, initiator, k, c);
	  	break;
		
	  case 6:
	  case 8:
	  case 9:
		wt = new KrbWrapTokenStream (tokenType, in, prop, seqNumber, initiator, k, c);
		break;
			
	  default:
		ErrorMessages.throwCode(14, 0, xorString(""), new Integer[]{});
	}
		
	return wt;
  }
	
  /**
   * Returns the sign and seal algorithm pair for the QOP and key.
   * @param qop the quality of protection value
   * @param key the Kerberos key
   * @exception GSSException if an error occurs
   * @return the sign and seal algorithm pair used to sign and seal
   * a token
   * @see SignSealAlgorithm
   */
  static SignSealAlgorithm cipherSuiteFor (int qop, EncryptionKey key) throws GSSException {
	SignSealAlgorithm c = null;
		
	// Default QOP: derive the algorithms from the key's encryption type
	if (qop == 0) {
	  if (key == null)  ErrorMessages.throwCode(11, 0, xorString(""));
		
	  int etype = key.getEType();
		
	  if (etype == 16) {
		c = new SignSealAlgorithm (5, 8);
	  } else {
		boolean isRc4HMacType = EncryptedData.isRc4HMacEncType(etype);
		if (isRc4HMacType) {
		  c = new SignSealAlgorithm (4, 7);
		} else {
		  c = new SignSealAlgorithm (2, 6);
		}
	  } // fi
			
	  debug.out(6, 
		    xorString("") + c + xorString("") + etype);
	  return c;
	}
		
	// Unlike the default path, an explicit QOP here is the seal algorithm and the sign algorithm
	// is derived from it: 8 gives 5, 6 gives 2 and 7 gives 4. QOP 9 picks the sign algorithm from
	// the key as the default path does, so an encryption type 16 key gives (5, 9).
	int sign = 0;
		
	if (qop == 8) sign = 5;
	else if (qop == 6)
	  sign = 2;
	else if (qop == 7)
	  sign = 4;
	else if (qop == 9) {
	  int etype = key.getEType();
			
	  if (etype == 16) {
		sign = 5;
	  } else {
		boolean isRc4HMacType = EncryptedData.isRc4HMacEncType(etype);
		if (isRc4HMacType) {
		  sign = 4;
		} else {
		  sign = 2;
		}
	  } // fi
	} else {
	  ErrorMessages.throwCode(14, 0, xorString(""), new Integer[]{});
	} // fi
		
	// Pairs the derived sign algorithm with the QOP as seal algorithm, which the factories then
	// switch on.
	c = new SignSealAlgorithm (sign, qop);
		
	debug.out(6, xorString("") + c);
	return c;
  }

  /**
   * Lets the factories resolve the pair straight from the message's QOP.
   */
  private static SignSealAlgorithm cipherSuiteFor(MessageProp prop, EncryptionKey key) throws GSSException {
	if (prop == null) ErrorMessages.throwCode(14, 0, xorString(""));
	return cipherSuiteFor (prop.getQOP(), key);
  }	
	
  /**
   * Returns the header as a byte array.
   */
  protected byte[] buildHeader() throws GSSException {
	byte[] tmp = null;
	
	// Header: token type + algorithms + filler
	byte[] header = new byte [tokenId.length + 2 + 2 + filler.length];
	// With the 2-byte tokenId and filler, the size is 2+2+2+2 = 8; changing either constant's
	// length makes this check report code 11.
	if (header.length != 8)
	  ErrorMessages.throwCode(11, 0, xorString(""), new Integer[]{});

	int offs = 0;
	System.arraycopy (tokenId, 0, header, offs, tokenId.length);
	offs += tokenId.length;
		
	tmp = cipher.encodeSignAlg ();
	System.arraycopy (tmp, 0, header, offs, tmp.length);
	offs += tmp.length;
	
	// If confidentiality is not desired, specify NULL encryption alg.
	if (!prop.getPrivacy()) tmp = noPrivacyFiller;
	else tmp = cipher.encodeSealAlg ();
		
	// The seal field is FF FF when privacy is off, so an unencrypted token's header reads 02 01,
	// the sign bytes, FF FF, FF FF.
	System.arraycopy (tmp, 0, header, offs, tmp.length);
	offs += tmp.length;

	System.arraycopy (filler, 0, header, offs, filler.length);
	return header;
  }
	
  /**
   * Writes the header to the given stream.
   */
  protected void writeHeader(ByteArrayOutputStream out) throws GSSException {
	if (out == null) ErrorMessages.throwMessage(xorString(""));
	byte[] header = buildHeader ();
	out.write (header, 0, header.length);
  }
	
  /**
   * Parses a wrap token into its fields.
   */
  protected ParsedToken parseHeader (byte[] tok) throws Exception {
	// Layout: bytes 0–7 are kept as the raw header, 0–1 must be 02 01 (else code 10), 2–3 hold the
	// sign algorithm, 4–5 the seal algorithm, 6–7 are skipped and 8–15 are the sequence number.
	// Next comes a checksum of 20 bytes for sign algorithm 5, or 8 otherwise, and everything after
	// it is the message. For example, a 40-byte token with sign algorithm 2 leaves a 16-byte
	// message.
	if (tok == null) ErrorMessages.throwCode(10, 0, xorString(""));

	byte[] header = new byte[8];
	System.arraycopy (tok, 0, header, 0, header.length);
		
	// Parse token id
	int offs = 0;
	byte[] tbuf = new byte[tokenId.length];
	System.arraycopy (tok, offs, tbuf, 0, tbuf.length);
	debug.out(10, xorString(""));
	debug.out(10, tbuf);
	if (!Arrays.equals (tbuf, tokenId))
		ErrorMessages.throwCode(10, 0, xorString(""),
								new String[]{});
	offs += tokenId.length;
		
	// Parse algorithm stuff
	byte[] aBuf = new byte[2];
	System.arraycopy (tok, offs, aBuf, 0, aBuf.length);
	int a = SignSealAlgorithm.decodeSignAlg (aBuf);
	debug.out(10, xorString("") + a);
	offs += aBuf.length;
		
	aBuf = new byte[2];
	System.arraycopy (tok, offs, aBuf, 0, aBuf.length);
	int s = SignSealAlgorithm.decodeSealAlg (aBuf);
	debug.out(10, xorString("") + s);
	offs += aBuf.length;
		
	// Move past filler
	offs += filler.length;
		
	// Parse sequence number
	byte[] seqNum = new byte[8];
	System.arraycopy (tok, offs, seqNum, 0, seqNum.length);
	debug.out(10, xorString(""));
	debug.out(10, seqNum);
	offs += seqNum.length;
		
	// Parse SGN_CKSUM
	int hlen = 8;
	if (a == 5) {
	  hlen = 20;							
	}
		
	byte[] hBuf = new byte[hlen];
	System.arraycopy (tok, offs, hBuf, 0, hBuf.length);
		
	debug.out(10, xorString(""));
	debug.out(10, hBuf);
	offs += hBuf.length;
	
	// Parse message: offset=> end of  token
	byte[] msg = new byte[tok.length - offs];
	System.arraycopy (tok, offs, msg, 0, msg.length);
	debug.out(10, xorString(""));
	debug.out(10, msg);

	ParsedToken ptok = new ParsedToken (a, s, header, seqNum, hBuf, msg);
	return ptok;
  }
	
  int getSeqNumber () {
  	return seqNumber;
  }

  abstract byte[] getData() throws GSSException;
  
  /**
   * Uses a different five-value key sequence from MicToken's helper; XOR makes the mapping its own
   * inverse.
   */
  private static String xorString(String s) {
  	char[] b = s.toCharArray();
  	for(int i = 0, len = b.length; i < len; i++) {
  		switch(i % 5) {
  		case 0:
  			b[i] ^= 31;
  			break;
  		case 1:
  			b[i] ^= 46;
  			break;
  		case 2:
  			b[i] ^= 64;
  			break;
  		case 3:
  			b[i] ^= 65;
  			break;
  		default: 
  			b[i] ^= 93;
  		}
  	}
  	return new String(b);
  }
}
