/*
 * Reads one system property whose key is produced by unscramble and returns its value, or null
 * when it is unset. Krb5GssName runs it through AccessController.doPrivileged, and when the result
 * is non-null it is used as the realm for host-based service names.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;

class ConfigPropertyAction implements PrivilegedAction
{
    private final Krb5GssName owner;
    
    ConfigPropertyAction(final Krb5GssName owner) {
        this.owner = owner;
    }
    
    @Override
    public Object run() {
        // The value comes from the live System properties at call time, so a property set after
        // startup is still seen.
        return System.getProperties().getProperty(unscramble(""));
    }
    
    // XORs each character with a repeating five-value key.
    private static String unscramble(final String s) {
        final char[] charArray = s.toCharArray();
        final int length = charArray.length;
        int i = 0;
        // The loop alternates two states: with b true it checks for the end, and with b false it
        // transforms index i. A zero-length input returns at once.
        boolean b = length > -1;
        while (true) {
            if (b) {
                if (i >= length) {
                    return new String(charArray);
                }
                b = false;
            }
            else {
                final char[] array = charArray;
                final int n = i;
                int xorKey;
                switch (i % 5) {
                    case 0: {
                        xorKey = 79;
                        break;
                    }
                    case 1: {
                        xorKey = 32;
                        break;
                    }
                    case 2: {
                        xorKey = 27;
                        break;
                    }
                    case 3: {
                        xorKey = 8;
                        break;
                    }
                    default: {
                        xorKey = 126;
                        break;
                    }
                }
                // The XOR writes into the same array it reads from, so the result is built in
                // place. For example, index 7 takes key slot 7 % 5 = 2, which is 27.
                array[n] = (char)(charArray[i] ^ xorKey);
                ++i;
                b = true;
            }
        }
    }
}
