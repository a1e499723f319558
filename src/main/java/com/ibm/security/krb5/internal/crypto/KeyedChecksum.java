/*
 * Derives a truncated HMAC from a checksum key and usage type and hands it to the inherited
 * checksum routines. encrypt and decrypt each first call prepareKeys, which fills the two block
 * fields, then pass them to encryptWithChecksum or decryptAndVerify. The fields are instance state
 * rewritten on every call, so concurrent calls on one instance overwrite each other's blocks.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.jgss.i18n.ErrorMessages;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.util.Arrays;

import javax.crypto.Mac;

/**
 * KeyedChecksum is used for calculating and verifying a checksum
 * keyed with an HMAC derived from the checksum key and usage type.
 */

public class KeyedChecksum extends HmacCipherEncryption {

	/**
	 * Unmasked copy of the derived HMAC, taken before bytes 7 to 15 of keyedBlock are filled.
	 */
	private byte[] savedBlock;
	/**
	 * Derived HMAC with bytes 7 to 15 set to -85.
	 */
	private byte[] keyedBlock;

	public int getType() {
		return EncryptedData.KERB_ETYPE_RC4_HMAC_EXP;
	}

	public int getFlag() {
		return 24;
	}

	public byte[] encrypt(byte[] data, byte[] checksumKey, int usageType)
			throws KrbCryptoException {

		// Must precede the inherited call, because the blocks depend on this key and usage type.
		prepareKeys(checksumKey, usageType);
		return encryptWithChecksum(data, keyedBlock, savedBlock);
	}

	public void decrypt(byte[] plainText, byte[] checksumKey, int usageType)
			throws KrbApErrException, KrbCryptoException {

		prepareKeys(checksumKey, usageType);
		decryptAndVerify(plainText, keyedBlock, savedBlock);
	}

	public static byte[] computeMac(Mac hmac, byte[] checksumKey, int usageType, boolean zerofy)
			throws KrbCryptoException {

		// When bypass is set, the key itself becomes the suffix of SIGN_KEY; otherwise a null key
		// raises an error and the little-endian usage type replaces it.
		byte[] ST = checksumKey;

		if (!KrbCryptoException.bypass) {
			if (ST == null) {
				ErrorMessages.raise(deobfuscate(""));
			}
			ST = intToLittleEndian(usageType);
		}

		// SIGN_KEY is TAG_BYTES followed by ST; for example, a 4-byte ST gives TAG_BYTES.length +
		// 4 bytes.
		byte[] SIGN_KEY = new byte[TAG_BYTES.length + ST.length];
		System.arraycopy(TAG_BYTES, 0, SIGN_KEY, 0, TAG_BYTES.length);
		System.arraycopy(ST, 0, SIGN_KEY, TAG_BYTES.length, ST.length);
		try {
			// HMAC is keyed with checksumKey over all of SIGN_KEY. If result is shorter than 16
			// bytes, the fill throws, and the catch rethrows it as KrbCryptoException.
			byte result[] = hmacTruncated(hmac, checksumKey, SIGN_KEY, 
				0, SIGN_KEY.length);
			// overwrite bytes 7..15 of the result with a fixed value
			if (zerofy)
				Arrays.fill(result, 7, 16, (byte)-85);
			return result;
		} catch (Exception e) {
			throw new KrbCryptoException(e.toString(), true);
		}
	}

	public static byte[] computeDefaultMac(byte[] checksumKey, int usageType, boolean zerofy)
		throws KrbCryptoException {

		// Passes a null Mac, so hmacTruncated decides which HMAC instance to use.
		return computeMac(null, checksumKey, usageType, zerofy);
	}


	private void prepareKeys(byte[] checksumKey, int usageType)
		throws KrbCryptoException {

		// zerofy is false so savedBlock can copy the unmasked bytes; the mask is applied
		// afterwards to keyedBlock alone, giving the same bytes as zerofy true.
		keyedBlock = computeDefaultMac(checksumKey, usageType, false);
		savedBlock = new byte[keyedBlock.length];
		System.arraycopy(keyedBlock, 0, savedBlock, 0, keyedBlock.length);
		Arrays.fill(keyedBlock, 7, 16, (byte)-85);
	}

	/**
	 * Decodes a string obfuscated by XOR with a repeating five-value key.
	 */
	private static String deobfuscate(String s) {
		char[] chars = s.toCharArray();
		int i = 0;
		while (i < chars.length) {
			int key;
			// XORs each character with a key chosen by its position modulo 5, and returns a string
			// of the same length.
			switch (i % 5) {
				case 0:
					key = 68;
					break;
				case 1:
					key = 55;
					break;
				case 2:
					key = 103;
					break;
				case 3:
					key = 86;
					break;
				default:
					key = 62;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		return new String(chars);
	}
}
