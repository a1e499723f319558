/*
 * Follows the same pattern as the other property reader: a PrivilegedAction whose run method
 * returns the value of one system property, or null when it is unset, with the property name
 * recovered by XOR at run time using a different cycle of five keys. The constructor keeps the
 * given Config in a final field.
 */
package com.ibm.security.krb5.internal;

import java.security.PrivilegedAction;

class SystemPropertyReaderAlt implements PrivilegedAction {
    private final Config config;
    
    public Object run() {
    	        // The lookup runs with whatever privileges the caller grants by passing this
    	        // action to AccessController.doPrivileged.
    	        return System.getProperties().getProperty(decodeString(""));
    }
    
    private static String decodeString(final String str) {
        // XOR with a key picked by index modulo 5; since XOR is self-inverse, the same routine
        // both encodes and decodes a name.
        char[] cipher = str.toCharArray();
        int length = cipher.length;
        int index = 0;
        
        boolean hasNext = true;
        
        while (true) {
            if (hasNext) {
                if (index >= length) {
                    return new String(cipher);
                }
            }
            
            char currentChar = cipher[index];
            char decodingKey;
            
            switch (index % 5) {
                case 0:
                    decodingKey = ',';
                    break;
                    
                case 1:
                    decodingKey = 'E';
                    break;
                    
                case 2:
                    decodingKey = '\031';
                    break;
                    
                case 3:
                    decodingKey = '>';
                    break;
                    
                default:
                    decodingKey = '\022';
            }
            
            currentChar = (char) (currentChar ^ decodingKey);
            cipher[index] = currentChar;
            
            index++;
            hasNext = true;
        }
    }
    
    SystemPropertyReaderAlt(final Config config) {
        this.config = config;
    }
}
