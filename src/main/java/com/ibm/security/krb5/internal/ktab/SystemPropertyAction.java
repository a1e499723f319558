/*
 * Reads one system property, whose name comes from decodeString, for use with
 * AccessController.doPrivileged; run returns null when it is unset.
 */
package com.ibm.security.krb5.internal.ktab;

import java.security.PrivilegedAction;

class SystemPropertyAction implements PrivilegedAction {

	public Object run() {
		return System.getProperties().getProperty(decodeString(""));
	}

	// XOR-decodes an obfuscated string constant
	private static String decodeString(String s) {
		// Each character is XORed with key[i % 5], cycling through the five entries.
		char key[] = { 'T', '\034', '0', '.', '"' };

		char ac[] = s.toCharArray();
		for (int i = 0, j = ac.length; i < j; i++)
			ac[i] = (char) (ac[i] ^ key[i % key.length]);
		final char[] value = ac;
		return new String(value);
	}
}
