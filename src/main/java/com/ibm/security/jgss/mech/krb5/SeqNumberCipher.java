/*
 * Encrypts and decrypts the 8-byte sequence-number block of per-message tokens, using the token
 * checksum as the IV. The block is the number written by DesKeys followed by four direction bytes,
 * 0 from the initiator and 0xFF from the acceptor. Keys of type 16 go through deriveAndEncrypt,
 * which derives a key with Des3Crypto and runs desCbcCrypt; other keys use a JCE Cipher built from
 * the key bytes. Decryption reverses these steps and rejects a block whose direction bytes do not
 * fit the sender.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.ErrorMessages;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Des3Crypto;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.ietf.jgss.GSSException;

/**
 * This class encrypts and decrypts the sequence number of per-message tokens.
 * For key type 16 a derived key is used, otherwise a cipher is created
 * from the key bytes.
 */

class SeqNumberCipher {  
    private int counter = 0;
    

    /**
     * Encrypts the sequence number, padded with direction bytes, using the
     * given checksum as IV.
     */
    byte[] encryptSeqNumber(int seqNumber, boolean isInitiator,
        byte[] checkSumIv,   EncryptionKey encryptionKey) throws GSSException {
        try {
            byte[] seqNumberBytes = new byte[8];

            // Bytes 0 to 3 get the number and bytes 4 to 7 get the fill below, so the plain block
            // is always 8 bytes.
            DesKeys.writeIntAt(seqNumber, seqNumberBytes, 0);
            int fill = (isInitiator == true)?0:-1;
            for(int i = 4; i < 8; i++) {
                seqNumberBytes[i] = (byte) fill;
	    }
            debug.out(6, unscrambleText("")+seqNumber);
            debug.out(6, seqNumberBytes);
            byte[] encSeqNumberBytes = null;

            // Type 16 keys are not used directly; deriveAndEncrypt first derives a new key from
            // them.
            if(encryptionKey.getEType() == 16) {
                encSeqNumberBytes = deriveAndEncrypt(seqNumberBytes,
                    encryptionKey.getBytes(), checkSumIv, Cipher.ENCRYPT_MODE);
            } else {
                Cipher cipher = Cipher.getInstance(unscrambleText(""));
                // Only the first 8 bytes of checkSumIv form the IV, so a longer checksum is fine.
                // A shorter one makes IvParameterSpec throw, which ends as code 11.
                IvParameterSpec iv = new IvParameterSpec(checkSumIv, 0, 8);
                cipher.init(Cipher.ENCRYPT_MODE,
                        DesKeys.toSecretKey(encryptionKey.getBytes()),
                        iv, new SecureRandom());
                encSeqNumberBytes = cipher.doFinal(seqNumberBytes);
            }

            // A padding cipher would return 16 bytes for this 8-byte block. Any length other than
            // 8 is rejected.
            if(encSeqNumberBytes.length != 8) {
                ErrorMessages.throwGSSException(11, 0, 
                    unscrambleText(""), new Integer[]{});
            }
            debug.out(6, unscrambleText(""));
            debug.out(6, encSeqNumberBytes);
            return encSeqNumberBytes;
        } catch(Exception e) {
            ErrorMessages.throwGSSException(11, 0, 
                               unscrambleText(""), new String[]{});
        }
	return null;
    }
    
    
    /**
     * Decrypts the encrypted sequence number, checks the direction bytes
     * and returns the sequence number.
     */
    int decryptSeqNumber(byte[] encSeqNumberBytes, boolean isInitiator,
        byte[] checkSumIv,   EncryptionKey encryptionKey) throws GSSException {
        try {
            // Works on a copy, so the caller's token array is never handed to the cipher.
            byte[] inputSeqNumberBytes = new byte[encSeqNumberBytes.length];

            System.arraycopy(encSeqNumberBytes, 0, inputSeqNumberBytes, 0,
                encSeqNumberBytes.length);

            byte[] seqNumberBytes = null;

            if(encryptionKey.getEType() == 16) {
                seqNumberBytes = deriveAndEncrypt(inputSeqNumberBytes,
                    encryptionKey.getBytes(), checkSumIv, Cipher.DECRYPT_MODE);
            } else {
                Cipher cipher = Cipher.getInstance(unscrambleText(""));
                IvParameterSpec iv = new IvParameterSpec(checkSumIv, 0, 8);
                cipher.init(Cipher.DECRYPT_MODE,
                    DesKeys.toSecretKey(encryptionKey.getBytes()),
                    iv, new SecureRandom());
                seqNumberBytes = cipher.doFinal(inputSeqNumberBytes);
            }

	    if(seqNumberBytes.length != 8) {
		ErrorMessages.throwGSSException(11, 0, 
                    unscrambleText(""), new Integer[]{});
	    }
	    debug.out(10, unscrambleText(""));
	    debug.out(10, seqNumberBytes);
	    
	    // The token was made by the peer, so the direction fill is reversed
	    int fill = (isInitiator == true)?-1:0;
	    
	    // For example, an acceptor reading an initiator's token expects bytes 4 to 7 to be 0, and
	    // an initiator expects (byte) 0xFF, which equals -1. One wrong byte goes to
	    // ErrorMessages.throwGSSError.
	    for(int i = 4; i < 8; i++) {
		if(seqNumberBytes[i] != fill) {
		    ErrorMessages.throwGSSError(6, 0, 
                        unscrambleText(""));
                }
            }
            
            // The number is read back with DesKeys.bytesToIntOfLength using length 4.
            int seqNumber =  DesKeys.bytesToIntOfLength(seqNumberBytes, 4);
            debug.out(10, unscrambleText("")+seqNumber);
            
            return seqNumber;
        } catch(Exception e) {
            ErrorMessages.throwGSSException(11, 0, unscrambleText(""), new String[]{});
        }
	    return -1;
    }
        
    
    /**
     * Serves both directions, with mode selecting encryption or decryption. The IV must have at
     * least 8 bytes and only the first 8 are used, so a 20-byte checksum contributes bytes 0 to 7.
     * The derivation input is 5 bytes: the int 24 written by DesKeys.writeInt, then 0xAA.
     */
    private byte[] deriveAndEncrypt(byte[] seqNumber, byte[] key, byte[] iv,
        int mode) throws  Exception {
        int lIv = iv.length;
        if(lIv < 8) {
            ErrorMessages.throwGSSException(11, 0, 
                unscrambleText(""), new Integer[]{});
        }
        lIv = 8;
        byte[] newIv = new byte[lIv];
	System.arraycopy(iv, 0, newIv, 0, 8);
	byte[] buf = new byte[5];
	DesKeys.writeInt(24, buf);
	buf[4] = (byte) 0xAA;
	
	byte[] ks = Des3Crypto.deriveKey(key, buf);
	return Des3Crypto.desCbcCrypt(seqNumber, newIv, ks, mode);
    }

    private static String unscrambleText(String str) {

	char[] value = str.toCharArray();
	char[] data = value;
	// Five rotating XOR keys, with values different from those of the other classes.
	for (int i = 0, n = value.length; i < n; i++) {
	    switch (i % 5) {
		case 0: data[i] = (char) (value[i] ^ 79); break;
		case 1: data[i] = (char) (value[i] ^ 87); break;
		case 2: data[i] = (char) (value[i] ^ 68); break;
		case 3: data[i] = (char) (value[i] ^ 109); break;
		default: data[i] = (char) (value[i] ^ 25); break;
	    }
	}
	return new String(data);

    }
    
    private Debug debug = new Debug();
}
