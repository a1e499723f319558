/*
 * A PrivilegedAction whose run returns one system property, or null when it is unset. The property
 * name is whatever decodeString yields, and the options passed to the constructor are only stored.
 */
package com.ibm.security.krb5.internal.tools;

import java.security.PrivilegedAction;

class CcachePropertyAction implements PrivilegedAction {


    @SuppressWarnings("unused")
	private final KerberosToolOptions options;
    CcachePropertyAction(KerberosToolOptions kto){
        options = kto;
    }


    public java.lang.Object run() {
        return System.getProperties().getProperty(decodeString(""));
    }

    // XOR-decodes an obfuscated string literal
    private static String decodeString(String str) {
        char[] chars = str.toCharArray();
        char[] keys = new char[]{'*', 'M', '{', '=', '9'};
        // Each character is XORed with the key character at its index modulo five.
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char)(chars[i] ^ keys[i % keys.length]);
        }
        return new String(chars);
    }
}
