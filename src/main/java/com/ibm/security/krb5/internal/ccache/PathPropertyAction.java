/*
 * Returns one system property from inside a PrivilegedAction; the name comes from decodeString,
 * and the result is null when that property is not set.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

class PathPropertyAction implements PrivilegedAction {

    public Object run() {
        return System.getProperties().getProperty(decodeString(""));
    }

    // XOR-decodes an obfuscated string constant.
    private static String decodeString(String string) {
        char[] cs = string.toCharArray();

        int i = 0;
        while (i < cs.length) {
            // Each character's mask is selected by its index modulo 5, so index 5 reuses the mask
            // of index 0.
            cs[i] ^=
                    i % 5 == 0
                            ? '\020'
                            : i % 5 == 1
                                    ? 'S'
                                    : i % 5 == 2 ? 'E' : i % 5 == 3 ? '\r' : '\023';
            i++;
        }

        return new String(cs);
    }
}
