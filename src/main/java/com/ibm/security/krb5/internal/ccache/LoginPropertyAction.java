/*
 * Retrieves one system property as a PrivilegedAction; run gives its value for the name
 * decodeString returns, or null if that property is absent.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

class LoginPropertyAction implements PrivilegedAction {

    public Object run() {
        return System.getProperties().getProperty(decodeString(""));
    }

    // XOR-decodes an obfuscated string constant.
    private static String decodeString(String string) {
        char[] cs = string.toCharArray();

        int i = 0;
        while (i < cs.length) {
            // Five mask characters rotate by index modulo 5, so indexes 4, 9 and 14 all use the
            // last one.
            cs[i] ^=
                    i % 5 == 0
                            ? '\025'
                            : i % 5 == 1
                                    ? 'd'
                                    : i % 5 == 2 ? '2' : i % 5 == 3 ? '\f' : 'A';
            i++;
        }

        return new String(cs);
    }
}
