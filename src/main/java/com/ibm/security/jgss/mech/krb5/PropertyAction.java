/*
 * Reads one system property from the full System.getProperties() set and returns its value, or
 * null when that property is unset. Implementing PrivilegedAction lets callers run the read
 * through AccessController.doPrivileged.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;

class PropertyAction implements PrivilegedAction {
   public Object run() {
      return System.getProperties().getProperty(decode(""));
   }

   // Reverses the XOR obfuscation of a string literal using a five-value repeating key.
   private static String decode(String encoded) {
      // XORing with the same mask twice gives back the input, so one pass over the characters is
      // the whole conversion. Index 7 takes mask 127 because 7 mod 5 is 2.
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int index = 0;
      boolean checkEnd = length > -1;

      while(true) {
         if(checkEnd) {
            if(index >= length) {
               return new String(chars);
            }

            checkEnd = false;
         } else {
            char[] target = chars;
            int position = index;

            while(true) {
               char current = target[position];
               byte mask;
               switch(index % 5) {
               case 0:
                  mask = 29;
                  break;
               case 1:
                  mask = 120;
                  break;
               case 2:
                  mask = 127;
                  break;
               case 3:
                  mask = 111;
                  break;
               default:
                  mask = 59;
               }

               target[position] = (char)(current ^ mask);
               ++index;
               if(length != 0) {
                  checkEnd = true;
                  break;
               }

               target = chars;
               position = length;
            }
         }
      }
   }
}
