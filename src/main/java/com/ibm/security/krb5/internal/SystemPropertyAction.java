/*
 * Reads one system property, whose name is decoded at call time, as a PrivilegedAction so the
 * lookup can be run through AccessController.doPrivileged.
 */
package com.ibm.security.krb5.internal;

import java.security.PrivilegedAction;

class SystemPropertyAction implements PrivilegedAction {
    private final ServiceName serviceName;
    
    SystemPropertyAction (ServiceName serviceName) {
        this.serviceName = serviceName;
    }
    
    /**
     * Returns the property value, or null when that property is unset.
     */
    public Object run () {
        return System.getProperties().getProperty (unscramble (""));
    }
    
    // Reverses the XOR encoding applied to string literals.
    private static String unscramble (String str) {
        char[] c = str.toCharArray();
        int maxlen = c.length;
        for (int i = 0; i < maxlen; i++) {
            // The key repeats every five characters: index 7 gives 7 % 5 = 2, so that character is
            // XORed with 13.
            c[i] = (char) ((char) c[i] ^ (char) (i % 5 == 0? 69:
                                                 i % 5 == 1? 12:
                                                 i % 5 == 2? 13:
                                                 i % 5 == 3? 88:
                                                 38));
        }
        return new String (c);
    }
}
