/*
 * Turns a MIC token's sequence number into 8 protected bytes and back. Both directions first build
 * a KeyedChecksum of the encryption key over keyBytes and use its result as the key of
 * HmacCipherEncryption.crypt, so sender and receiver must pass the same keyBytes. Rc4HmacMicToken
 * passes the 8-byte payload checksum here. The four bytes after the number mark the direction, 0
 * from the initiator and 0xFF from the acceptor, and decryptSeqNumber checks them.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.ErrorMessages;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.HmacCipherEncryption;

import java.util.Arrays;

import org.ietf.jgss.GSSException;

/**
 * This class encrypts and decrypts the sequence number of RC4-HMAC tokens
 * with a keyed checksum.
 */
class Rc4HmacSeqNumberCipher {
    /**
     * Decides which fill this side writes; the opposite fill is expected when decrypting.
     */
    private boolean isInitiator;

    private byte[] keyBytes;

    private EncryptionKey encryptionKey;

    private static final int ZERO = 0;

    /**
     * Constructs the cipher.
     *
     * @param isInitiator whether this side is the initiator
     * @param keyBytes data used for the keyed checksum
     * @param encryptionKey encryption key
     */
    Rc4HmacSeqNumberCipher(boolean isInitiator, byte[]keyBytes, EncryptionKey encryptionKey) {
	if (encryptionKey == null) {
	    ErrorMessages.reportNullArgument(unscrambleText("")); 
	}

	if(keyBytes == null) {
	    ErrorMessages.reportNullArgument(unscrambleText("")); 
	}

	this.isInitiator = isInitiator;
	this.keyBytes = keyBytes;

	this.encryptionKey = encryptionKey;
    }
    
    /**
     * Encrypts the sequence number, padded with direction bytes, using the
     * keyed checksum. Returns 8 bytes.
     */
    byte[] encryptSeqNumber(int seqNumber) throws GSSException{
	try {
	    byte[] seqNumberBytes = new byte[8];
	    DesKeys.writeInt(seqNumber, seqNumberBytes);
	    // The initiator fills bytes 4 to 7 with 0 and the acceptor with (byte) -1. A number sent
	    // by an acceptor is thus the four bytes from DesKeys.writeInt followed by FF FF FF FF.
	    int fill = (isInitiator == true)?0:-1;

	    Arrays.fill(seqNumberBytes, 4, seqNumberBytes.length,(byte) fill);

	    debug.out(6, unscrambleText("")+seqNumber + unscrambleText("")+isInitiator);
	    debug.out(6, seqNumberBytes);

	    // The KeyedChecksum result, not the session key itself, keys the cipher, so the protected
	    // bytes change whenever keyBytes changes.
	    KeyedChecksum keyedChecksum = new KeyedChecksum(encryptionKey, keyBytes, 0);
	    byte[] checksum = keyedChecksum.getChecksum();

	    byte[] checkSumBytes   = HmacCipherEncryption.crypt(checksum,
							    seqNumberBytes,
							    true /* encrypt */);
	    // Output longer than 8 bytes is cut to its first 8. Shorter output is reported with code
	    // 11, the value of GSSException.FAILURE.
	    if(checkSumBytes.length > 8) {
		byte[] newChkSumBytes = new byte[8];
		System.arraycopy(checkSumBytes, 0, newChkSumBytes, 0, 8);
		checkSumBytes = newChkSumBytes;
	    }

	    if(checkSumBytes.length < 8) {
		ErrorMessages.throwGSSException(11, ZERO, 
                                                 unscrambleText(""), new Integer[]{});
	    }
	    debug.out(6, unscrambleText(""));
	    debug.out(6, checkSumBytes);
	    return checkSumBytes;
	} catch(GSSException gssException) {
	    throw gssException;
	} catch(Exception e) {
	    ErrorMessages.throwGSSException(11, ZERO, unscrambleText(""), new String[]{});
	}
	return null;
    }

    /**
     * Decrypts the given mic, checks the direction bytes and returns the
     * sequence number.
     */
    int decryptSeqNumber(byte[] mic) throws GSSException {
	try {
	    KeyedChecksum keyedChecksum = new KeyedChecksum(encryptionKey, keyBytes, 0);
	    byte[] checksum = keyedChecksum.getChecksum();
	    byte[] encSeqNumberBytes   = HmacCipherEncryption.crypt(checksum,
								    mic,
								    false /* decrypt */);
	    // Same truncation rule as in encryption, so the checks below see exactly 8 bytes.
	    if(encSeqNumberBytes.length > 8) {
		byte[] newEncSeqNumberBytes = new byte[8];
		System.arraycopy(encSeqNumberBytes, 0, newEncSeqNumberBytes, 0, 8);
		encSeqNumberBytes = newEncSeqNumberBytes;
	    }
	    
	    if(encSeqNumberBytes.length < 8) {
		ErrorMessages.throwGSSException(11, ZERO, 
                                                 unscrambleText(""), new Integer[]{});
	    }
	    debug.out(6, unscrambleText(""));
	    debug.out(6, encSeqNumberBytes);
	    
	    // The token was made by the peer, so the direction fill is reversed
	    int fill = (isInitiator == true)?-1:0;
	    
	    // For example, an acceptor decrypting an initiator's token expects bytes 4 to 7 all to be
	    // 0. An initiator expects them all to be (byte) 0xFF, which equals the int -1 when
	    // widened, so comparing with fill works.
	    for(int i = 4; i < 8; i++) {
		if(encSeqNumberBytes[i] != fill) {
		    ErrorMessages.throwGSSError(6, 0,
                                                     unscrambleText(""));
		}
	    }
	    
	    // Reached only when all four fill bytes matched. The number is rebuilt from the decrypted
	    // bytes by DesKeys.toInt.
	    int seqNumber =  DesKeys.toInt(encSeqNumberBytes);
	    debug.out(10, unscrambleText("")+seqNumber);
	    return seqNumber;
	} catch(GSSException gssException) {
	    throw gssException;
	} catch(Exception e) {
	    ErrorMessages.throwGSSException(11, ZERO, unscrambleText(""), new String[]{});
	}
	return -1;
    }    
        /**
     * Unscrambles text by xoring the given array of chars with
     * some constant list of chars.
     *
     * @return the unscrambled string.
     */
    private static String unscrambleText(String str) {

	char[] value = str.toCharArray();
	char[] data = value;
	// Same five-key XOR scheme as elsewhere, with its own keys. data and value are one array,
	// which toCharArray made fresh, so it is changed in place before the new String is built.
	for (int i = 0, n = value.length; i < n; i++) {
	    switch (i % 5) {
		case 0: data[i] = (char) (value[i] ^ 95); break;
		case 1: data[i] = (char) (value[i] ^ 81); break;
		case 2: data[i] = (char) (value[i] ^ 118); break;
		case 3: data[i] = (char) (value[i] ^ 96); break;
		default: data[i] = (char) (value[i] ^ 85); break;
	    }
	}
	return new String(data);

    }

    private Debug debug = new Debug();
}
