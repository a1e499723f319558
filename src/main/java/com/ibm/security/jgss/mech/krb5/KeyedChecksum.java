/*
 * Computes a keyed HMAC checksum over a byte array at construction and keeps it, with the key's
 * type, for later reads. The constructor takes the key's bytes and derives a usage-specific key,
 * through the crypto package's KeyedChecksum.computeMac for key type 24 and through
 * HmacCipherEncryption otherwise. It then digests the data with that derived key. getChecksum
 * returns the stored array itself, so wipe also zeroes the bytes any caller already holds.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.ErrorMessages;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.HmacCipherEncryption;

import java.util.Arrays;

import javax.crypto.Mac;

import org.ietf.jgss.GSSException;

class KeyedChecksum {
   byte[] checksum;
   int keyType;

   /**
    * A null key is rejected before any crypto work while Krb5MechFactory.controlFlag is 0. Any
    * exception from the Mac lookup, key derivation or digesting is reported through
    * ErrorMessages.throwGSSException with major code 11.
    */
   KeyedChecksum(EncryptionKey key, byte[] data, int usage) throws GSSException {
      int flag = Krb5MechFactory.controlFlag;
      EncryptionKey checkedKey = key;
      if(flag == 0) {
         if(checkedKey == null) {
            ErrorMessages.throwIllegalArgument(decode(""));
         }

         checkedKey = key;
      }

      byte[] keyBytes = checkedKey.getBytes();
      HmacCipherEncryption.intToLittleEndian(usage);
      this.keyType = key.getKeyType();

      try {
         Mac mac = Mac.getInstance(decode(""));
         byte[] derivedKey;
         // Key type 24 derives its key through a separate routine.
         if(this.keyType == 24) {
            derivedKey = com.ibm.security.krb5.internal.crypto.KeyedChecksum.computeMac(mac, keyBytes, usage, true);
            if(flag != 0) {
               derivedKey = HmacCipherEncryption.keyedChecksumWithMac(mac, keyBytes, usage);
            }
         } else {
            derivedKey = HmacCipherEncryption.keyedChecksumWithMac(mac, keyBytes, usage);
         }

         // The digest is keyed with the derived key, not the raw key bytes, so the checksum
         // depends on the usage number as well as the key.
         this.checksum = HmacCipherEncryption.hmacDigest(mac, derivedKey, data);
      } catch (Exception e) {
         ErrorMessages.throwGSSException(11, 0, decode(""), new String[0]);
      }

   }

   byte[] getChecksum() {
      return this.checksum;
   }

   int getKeyType() {
      return this.keyType;
   }

   /**
    * Overwrites the checksum with zeros in place and returns at once when no checksum was stored.
    */
   void wipe() {
      byte[] data = this.checksum;
      if(Krb5MechFactory.controlFlag == 0) {
         if(data == null) {
            return;
         }

         data = this.checksum;
      }

      Arrays.fill(data, (byte)0);
   }

   // Reverses the XOR obfuscation of a string literal using a five-value repeating key.
   private static String decode(String encoded) {
      // Each character is XORed with the mask picked by its index mod 5 (71, 31, 119, 81, 13), so
      // index 6 takes 31. The outer loop alternates between the end test and converting one
      // character.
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
                  mask = 71;
                  break;
               case 1:
                  mask = 31;
                  break;
               case 2:
                  mask = 119;
                  break;
               case 3:
                  mask = 81;
                  break;
               default:
                  mask = 13;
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
