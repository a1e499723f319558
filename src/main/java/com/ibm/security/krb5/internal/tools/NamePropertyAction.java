/*
 * A PrivilegedAction whose run returns the value of the system property named by decodeString's
 * result, or null when that property is unset. It uses a different XOR key from
 * CcachePropertyAction, and the options passed to the constructor are only stored.
 */
package com.ibm.security.krb5.internal.tools;

import java.security.PrivilegedAction;

class NamePropertyAction implements PrivilegedAction {


    @SuppressWarnings("unused")
	private final KerberosToolOptions options;
    NamePropertyAction(KerberosToolOptions kto){
        options = kto;
    }


    public java.lang.Object run() {
        return System.getProperties().getProperty(decodeString(""));
    }

    // XOR-decodes an obfuscated string literal
    private static String decodeString(String str) {
        char[] chars = str.toCharArray();
        char[] keys = new char[]{'\u0016', '\001', '\001', 'P', '-'};
        // Each character is XORed with the key character at its index modulo five.
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char)(chars[i] ^ keys[i % keys.length]);
        }
        return new String(chars);
    }
}
