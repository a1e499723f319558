/*
 * Privileged action that returns the value of one system property, or null when it is unset;
 * HttpSocketConnection's static initializer runs it through AccessController to pick the output
 * charset, so the read uses this code's permissions rather than those of its callers.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

class SystemPropertyAction implements PrivilegedAction {

    public Object run() {
        return System.getProperties().getProperty(decodeString(""));
    }

    // Decodes a string literal that was XOR-encoded with a five-character key.
    private static String decodeString(String str) {
        int i = 0, j = 0;
        char[] c = str.toCharArray();
        int len = c.length;
        boolean change = (len > -1) ? true : false;
        while (true) {
            if (change) {
                if (j < len) {
                    change = false;
                } else
                    break;
            }
            char C = c[j];
            switch (j % 5) {
                case 0:
                    i = ',';
                    break;

                case 1:
                    i = 'c';
                    break;

                case 2:
                    i = '\026';
                    break;

                case 3:
                    i = 'V';
                    break;

                default:
                    i = 'T';
                    break;
            }
            C ^= i;
            c[j] = C;
            j++;
            if (len != 0) {
                change = true;
            } else {
                c = c;
                change = false;
            }
        }
        return new String(c);
    }
}
