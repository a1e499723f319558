/*
 * run asks decode for a property name and returns that system property's value, or null when it is
 * unset.
 */
package com.ibm.jsse;

import java.security.PrivilegedAction;

class DebugPropertyAction implements PrivilegedAction {

    public Object run() {
	String key =
	    decode
		("");
	return System.getProperties().getProperty(key);
    }

    // Decodes an obfuscated string literal with a repeating five-value XOR key.
    private static String decode(String source) {
	char[] crypt = source.toCharArray();
	for (int i = 0; i < crypt.length; i++) {
	    int key;
	    // The key value repeats every five characters, and XOR undoes itself, so decode applied
	    // twice gives back its input.
	    switch (i % 5) {
	    case 0:
		key = 18;
		break;
	    case 1:
		key = 27;
		break;
	    case 2:
		key = 23;
		break;
	    case 3:
		key = 116;
		break;
	    default:
		key = 108;
		break;
	    }
	    crypt[i] = (char) (crypt[i] ^ key);
	}
	return new String(crypt);
    }

}
