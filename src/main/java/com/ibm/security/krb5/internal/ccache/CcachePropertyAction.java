/*
 * Reads one system property as a PrivilegedAction and returns null when it is unset; the property
 * name is whatever decodeString yields.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

class CcachePropertyAction implements PrivilegedAction {

	private final DefaultCacheLocator locator;

	CcachePropertyAction(DefaultCacheLocator locator) {
		this.locator = locator;
	}

	public Object run() {		
		return System.getProperties().getProperty(decodeString(""));
	}

	// XOR-decodes an obfuscated string constant.
	private static String decodeString(String string) {
		char[] cs = string.toCharArray();

		int i = 0;
		while (i < cs.length) {
			// The XOR mask repeats every five characters by index, so characters 0, 5 and 10 share
			// one mask character.
			cs[i] ^=
					i % 5 == 0
							? 'T'
							: i % 5 == 1
									? ')'
									: i % 5 == 2 ? ';' : i % 5 == 3 ? '&' : 'u';
			i++;
		}

		return new String(cs);
	}
}
