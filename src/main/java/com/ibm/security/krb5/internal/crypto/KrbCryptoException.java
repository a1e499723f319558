/*
 * Exception type for crypto-suite failures. Both constructors pass a fixed class identifier string
 * to KrbException, plus a message key and either parameters or a detail flag. It also holds a
 * public, mutable static bypass flag. CryptoSuite.getDefault and the suites' encrypt methods read
 * that flag on every call.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;

public class KrbCryptoException extends KrbException {

    private static final String className = "";

    /**
     * Because this field is static and not final, setting it changes the behaviour of every later
     * call in the JVM.
     */
    public static boolean bypass = false;

    public KrbCryptoException(String key, Object[] params) {

        super(decode(""), key, params);
    }

    public KrbCryptoException(String key, boolean isDetail) {

        super(decode(""), key, isDetail);
    }

    // XORs each character with a repeating five-value key
    private static String decode(String encoded) {

        // Masks cycle by index mod 5. For example, index 4 uses mask 51.
        char[] chars = encoded.toCharArray();
        int i = 0;

        while (i < chars.length) {

            char c = chars[i];
            int mask = 0;

            switch (i % 5) {

            case 0:

                mask = 22;
                break;

            case 1:

                mask = 124;
                break;

            case 2:

                mask = 29;
                break;

            case 3:

                mask = 21;
                break;

            default:

                mask = 51;
                break;
            }

            c = (char)(c ^ mask);

            chars[i] = c;
            i++;
        }

        return new String(chars);
    }
}
