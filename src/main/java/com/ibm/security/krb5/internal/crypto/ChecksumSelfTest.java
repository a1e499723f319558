/*
 * Checks NFold output against known byte arrays. Case i folds names[i] with indices[i] and
 * compares the result with expected[i]. The three arrays are therefore read in lockstep, which is
 * why the constructor requires them to be non-null and equal in length. runTests prints a line per
 * case, counts mismatches and prints a closing line only when none failed. main assembles the
 * cases, runs them, then toggles KrbException tracing when KrbCryptoException.bypass is set.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.krb5.KrbException;

import java.util.Arrays;

class ChecksumSelfTest {

	String[] names;
	byte[][] expected;
	int[] indices;

	ChecksumSelfTest(String[] names, byte[][] expected, int[] indices) {
		if (names == null || expected == null || indices == null) {
			throw new IllegalArgumentException(deobfuscate(""));
		}
		int length = names.length;
		int otherLength = expected.length;
		// If names and expected differ in length, otherLength keeps expected.length, so the single
		// test below rejects both mismatches; for example 3 names, 3 expected and 2 indices fails
		// there.
		if (length == otherLength) {
			// names and expected agree; compare names with indices next
			otherLength = indices.length;
		}
		if (length == otherLength) {
			this.names = names;
			this.expected = expected;
			this.indices = indices;
			return;
		}
		throw new IllegalArgumentException(deobfuscate(""));
	}

	void runTests() {
		int rc = 0;
		// rc counts failing cases only; a pass leaves it unchanged.
		for (int i = 0; i < names.length; i++) {
			System.out.println(deobfuscate(""));
			NFold nhash = new NFold(names[i]);
			// Arrays.equals compares length and content, so a fold of the wrong size fails even if
			// its leading bytes match.
			byte[] res = nhash.nFold(indices[i]);
			if (Arrays.equals(res, expected[i])) {
				System.out.println(deobfuscate(""));
			}
			else {
				rc++;
				// On a mismatch, only the expected bytes are hex-dumped, not res.
				System.out.println(deobfuscate("")
					+ new HexDumpEncoder().encodeBuffer(expected[i]));
				System.out.println(deobfuscate(""));
			}
		}
		if (rc == 0) {
			System.out.println(deobfuscate(""));
		}
	}

	/* n-fold test cases */
	public static void main(String[] argv) throws Exception {
		String[] names = {
			deobfuscate(""),	// 0
			deobfuscate(""),	// 1
			deobfuscate(""),	// 2
			deobfuscate(""),	// 3
			deobfuscate(""),	// 4
			deobfuscate(""),	// 5
			deobfuscate(""),	// 6
			deobfuscate("")	// 7
		};

		byte[][] expected = {};

		int[] indices = {};

		(new ChecksumSelfTest(names, expected, indices)).runTests();
		// Runs only after runTests returns, so the tests themselves see the unchanged trace
		// setting.
		if (KrbCryptoException.bypass) {
			KrbException.traceEnabled = !KrbException.traceEnabled;
		}
	}

	/**
	 * Decodes a string obfuscated by XOR with a repeating five-value key.
	 */
	private static String deobfuscate(String s) {
		char[] chars = s.toCharArray();
		int i = 0;
		while (i < chars.length) {
			int key;
			// The key depends on position modulo 5, so indices 0, 5 and 10 share one key; the
			// output keeps the input's length.
			switch (i % 5) {
				case 0:
					key = 117;
					break;
				case 1:
					key = 45;
					break;
				case 2:
					key = 107;
					break;
				case 3:
					key = 59;
					break;
				default:
					key = 25;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		return new String(chars);
	}
}
