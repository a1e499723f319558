/*
 * Computes the RFC 3961 n-fold of an input byte string, stretching or shrinking it to nbytes. The
 * input is repeated, each copy rotated 13 more bits than the last, until the length is lcm(nbytes,
 * input length). The nbytes-long pieces are then added with end-around carry. The constructors
 * store the input bytes, and both they and nFold print hex dumps when a boolean system property is
 * set.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.ErrorMessages;

final class NFold {

	private byte[] data;
	private boolean debugEnabled;
	private HexDumpEncoder encoder;
	private String prefix;

	NFold(byte[] inputData) {

		debugEnabled = Boolean.getBoolean(deobfuscate(""));
		encoder = new HexDumpEncoder();
		prefix = deobfuscate("");
		if (!KrbCryptoException.bypass) {
			if (inputData == null) {
				ErrorMessages.raise(deobfuscate(""));
			}
			data = inputData;
		}

		if (KrbCryptoException.bypass || debugEnabled) {
			String result = encoder.encodeBuffer(data);
			System.out.println(prefix + deobfuscate("") + result);
		}
	}


	NFold(String inputString) {

		debugEnabled = Boolean.getBoolean(deobfuscate(""));
		encoder = new HexDumpEncoder();
		prefix = deobfuscate("");

		if (!KrbCryptoException.bypass) {
			if (inputString == null) {
				ErrorMessages.raise(deobfuscate(""));
			}
			try {
				// When the named encoding is unavailable, the platform default is used instead.
				this.data = inputString.getBytes(deobfuscate(""));
			} catch(Exception e) {
				this.data = inputString.getBytes();
			}
		}

		if (KrbCryptoException.bypass || debugEnabled) {
			String result = encoder.encodeBuffer(data);
			System.out.println(prefix + deobfuscate("") + inputString);
			System.out.println(prefix + deobfuscate("") + result);
		}
	}

	/**
	 * This function computes the n-fold
	 * of a number (given as a string of
	 * octets). nbits must be a multiple of
	 * 8.
	 *
	 * @param nbytes the number of bytes (bits/8) to return
	 * @return the n-fold of the original number
	 */
	byte[] nFold(int nbytes) {

		int in = nbytes;

		if (!KrbCryptoException.bypass) {
			if (nbytes < 0) {
				ErrorMessages.raise(deobfuscate(""));
			}
			in = data.length;
		}

		/*
		 * the output needs lcm(nbytes, inputlen bytes)
		 */

		//this is used both for LCM & GCD
		int commonPart = gcd(nbytes, in);
		//LCM
		int out = (nbytes * in) / commonPart;

		byte[] rstblk = new byte[nbytes];
		int inbit = in << 3;
		int carry = 0;

		for (int k = out - 1; k >= 0; k--) {

			/*
			 * bit position in the input of the most significant bit
			 * of output byte k, taking the rotation by 13 bits of
			 * each repeated copy of the input into account
			 */
			int msbit = (inbit - 1 + (inbit + 13) * (k / in)
				+ ((in - k % in) << 3)) % inbit;
			int msbbyte = msbit >> 3;

			// Joins two neighbouring input bytes, wrapping at the end, into 16 bits and shifts so
			// this output byte's eight bits land at the bottom. That byte is then added to its
			// result slot along with the carry.
			int sum = carry
				+ (((((data[(in - 1 - msbbyte) % in] & 0xff) << 8)
				| (data[(in - msbbyte) % in] & 0xff)) >> ((msbit & 7) + 1)) & 0xff)
				+ (rstblk[k % nbytes] & 0xff);

			/*
			 * add into the accumulator rstblk[k % nbytes]
			 */
			rstblk[k % nbytes] = (byte)(sum & 0xff);
			// Output bytes are visited from last to first, so the carry moves toward more
			// significant bytes, as in ordinary addition.
			carry = sum >> 8;
		}

		// propagate the remaining carry through the result
		if (carry != 0) {
			// The carry out of the top byte wraps around to the lowest byte, giving
			// ones'-complement addition.
			for (int k = nbytes - 1; k >= 0; k--) {
				int sum = carry + (rstblk[k] & 0xff);
				rstblk[k] = (byte)(sum & 0xff);
				carry = sum >> 8;
			}
		}

		if (KrbCryptoException.bypass || debugEnabled) {
			String result = encoder.encodeBuffer(rstblk);
			System.out.println(prefix + deobfuscate("") + result);
		}
		return rstblk;
	}

	/**
	 * Finds gcd for any two given integers using Euclid's algorithm.
	 */
	private int gcd(int a, int b) {
		int t = 0;
		while ((a != 0)) {
			t = b;
			b = a;
			// For gcd(8, 7), (a, b) goes (8, 7), (7, 8), (1, 7), (0, 1) and returns 1.
			a = t % a;
		}
		return b;
	}

	/**
	 * Decodes a string obfuscated by XOR with a repeating five-value key.
	 */
	private static String deobfuscate(String s) {
		// XORs character i with the (i mod 5)-th of five fixed values, so a second call undoes the
		// first.
		char[] chars = s.toCharArray();
		int i = 0;
		while (i < chars.length) {
			int key;
			switch (i % 5) {
				case 0:
					key = 93;
					break;
				case 1:
					key = 90;
					break;
				case 2:
					key = 123;
					break;
				case 3:
					key = 3;
					break;
				default:
					key = 122;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		return new String(chars);
	}

}
