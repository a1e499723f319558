/*
 * Holds a validated pair of Kerberos GSS sign and seal algorithm numbers and converts each to and
 * from a two-byte wire code. Algorithm numbers double as indexes into algNames, which the name
 * lookups, toString and the debug traces read. The encode methods map the stored numbers to bytes,
 * and the static decode methods invert that mapping. The decoders reject null, short or unknown
 * input with major code 14. Validity rests on isSign and isSeal, which the constructor calls
 * before storing anything.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.ErrorMessages;
import com.ibm.security.jgss.i18n.MessageCatalog;

import org.ietf.jgss.GSSException;

class SignSealAlgorithm {
   public static final int ALG_ONE = 1;
   public static final int ALG_TWO = 2;
   public static final int ALG_THREE = 3;
   public static final int ALG_FOUR = 4;
   public static final int ALG_FIVE = 5;
   public static final int ALG_SIX = 6;
   public static final int ALG_SEVEN = 7;
   public static final int ALG_EIGHT = 8;
   public static final int ALG_NINE = 9;
   /**
    * SIGN_DEFAULT equals ALG_FIVE and SEAL_DEFAULT equals ALG_EIGHT.
    */
   public static final int SIGN_DEFAULT = 5;
   public static final int SEAL_DEFAULT = 8;
   static final int ALG_TWO_SIGN = 2;
   static final int ALG_TWO_SEAL = 2;
   private int signAlg;
   private int sealAlg;
   private static final Debug debug = new Debug();
   /**
    * Indexed directly by algorithm number, with ten entries covering 0 through 9. toString and the
    * constructor's trace index it without checking again, so they rely on the constructor's
    * validation.
    */
   private static final String[] algNames = new String[]{decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};

   /**
    * Validates the sign number first and then the seal number, and either failure raises major
    * code 14 before any field is set. For example, the defaults (5, 8) pass both checks.
    */
   public SignSealAlgorithm(int signAlg, int sealAlg) throws GSSException {
      int flag = Krb5MechFactory.controlFlag;
      int valid = isSign(signAlg) ? 1 : 0;
      if(flag == 0) {
         if(valid == 0) {
            ErrorMessages.throwGSSException(14, 0, decode(""), new Integer[0]);
         }

         valid = isSeal(sealAlg) ? 1 : 0;
      }

      // The labeled block is left early only when both checks passed; falling through reaches the
      // error call.
      checked: {
         if(flag == 0) {
            if(valid != 0) {
               break checked;
            }

            valid = 14;
         }

         ErrorMessages.throwGSSException(valid, 0, decode(""), new Integer[0]);
      }

      this.signAlg = signAlg;
      this.sealAlg = sealAlg;
      debug.out(11, (new StringBuffer()).append(decode("")).append(algNames[signAlg]).append(decode("")).append(algNames[sealAlg]).toString());
   }

   public int getSignAlg() {
      return this.signAlg;
   }

   public int getSealAlg() {
      return this.sealAlg;
   }

   /**
    * Formats a catalog message with the sign name and the seal name as its two arguments.
    */
   public String toString() {
      MessageCatalog catalog = MessageCatalog.getInstance();
      String signName = algNames[this.signAlg];
      String sealName = algNames[this.sealAlg];
      return catalog.getMessage(decode(""), new String[]{signName, sealName});
   }

   /**
    * Checks the seal set before the sign set, and the two sets share no number. An unknown number
    * yields a catalog message rather than an exception, so getName(3) fails both tests and returns
    * that message.
    */
   public static String getName(int alg) {
      boolean known = isSeal(alg);
      if(Krb5MechFactory.controlFlag == 0) {
         if(known) {
            return algNames[alg];
         }

         known = isSign(alg);
      }

      if(!known) {
         return MessageCatalog.getInstance().getMessage(decode(""));
      }

      return algNames[alg];
   }

   public int getSignLength() {
      return 5;
   }

   public int getSealLength() {
      return 8;
   }

   // Accepts the sign algorithms ALG_TWO, ALG_FOUR and ALG_FIVE.
   public static boolean isSign(int alg) {
      int flag = Krb5MechFactory.controlFlag;
      int value = alg;
      if(flag == 0) {
         if(value != 5) {
            value = alg;
            if(flag != 0) {
               return (value & 1) != 0;
            }

            if(value != 2) {
               value = alg;
               if(flag != 0) {
                  return (value & 1) != 0;
               }

               if(value != 4) {
                  return false;
               }
            }
         }

         // Reaching here means alg matched 5, 2 or 4. Forcing value to 1 makes the parity test
         // below return true, so an even number such as 4 is accepted too.
         value = 1;
      }

      return (value & 1) != 0;
   }

   // Accepts the seal algorithms ALG_SIX through ALG_NINE.
   public static boolean isSeal(int alg) {
      int flag = Krb5MechFactory.controlFlag;
      int value = alg;
      if(flag == 0) {
         if(value != 8) {
            value = alg;
            if(flag != 0) {
               return (value & 1) != 0;
            }

            if(value != 6) {
               value = alg;
               if(flag != 0) {
                  return (value & 1) != 0;
               }

               if(value != 7) {
                  value = alg;
                  if(flag != 0) {
                     return (value & 1) != 0;
                  }

                  if(value != 9) {
                     return false;
                  }
               }
            }
         }

         // A match on 8, 6, 7 or 9 sets value to 1 so the odd-bit test yields true. A number such
         // as 3 falls out at the last comparison with false.
         value = 1;
      }

      return (value & 1) != 0;
   }

   /**
    * Unknown numbers get a fixed prefix followed by the number instead of an exception.
    * signName(8) takes that path because 8 is a seal algorithm.
    */
   public static String signName(int alg) {
      return isSign(alg)?algNames[alg]:(new StringBuffer()).append(decode("")).append(alg).toString();
   }

   public String getSignName() {
      return signName(this.signAlg);
   }

   public static String sealName(int alg) {
      return isSeal(alg)?algNames[alg]:(new StringBuffer()).append(decode("")).append(alg).toString();
   }

   public String getSealName() {
      return sealName(this.sealAlg);
   }

   /**
    * Builds the two-byte sign code: the first byte carries the mapped value and the second stays
    * 0. For example, ALG_FOUR becomes {17, 0} and ALG_TWO becomes {0, 0}.
    */
   byte[] encodeSignAlg() throws GSSException {
      int flag = Krb5MechFactory.controlFlag;
      byte[] encoded = new byte[2];
      encoded[1] = 0;
      int code = this.signAlg;
      // Only an unmatched algorithm reaches the error call.
      mapped: {
         if(flag == 0) {
            switch(code) {
            case 1:
               encoded[0] = 1;
               break mapped;
            case 2:
               encoded[0] = 0;
               break mapped;
            case 3:
               encoded[0] = 2;
               break mapped;
            case 4:
               encoded[0] = 17;
               break mapped;
            case 5:
               encoded[0] = 4;
               break mapped;
            default:
               code = 14;
            }
         }

         ErrorMessages.throwGSSException(code, 0, decode(""), new Integer[0]);
      }

      debug.out(11, (new StringBuffer()).append(decode("")).append(this.signAlg).append(decode("")).toString());
      debug.out(11, encoded);
      return encoded;
   }

   /**
    * Inverts encodeSignAlg. It rejects null input, input shorter than two bytes and a nonzero
    * second byte, each with major code 14, then maps the first byte. {4, 0} yields ALG_FIVE, while
    * {3, 0} reaches the error call. Bytes after the second are never read.
    */
   static int decodeSignAlg(byte[] encoded) throws GSSException {
      int flag = Krb5MechFactory.controlFlag;
      byte[] checked = encoded;
      if(flag == 0) {
         if(checked == null) {
            ErrorMessages.throwGSSException(14, 0, decode(""));
         }

         checked = encoded;
      }

      int value = checked.length;
      if(flag == 0) {
         if(value < 2) {
            ErrorMessages.throwGSSException(14, 0, decode(""), new Integer[0]);
         }

         value = encoded[1];
      }

      if(flag == 0) {
         if(value != 0) {
            ErrorMessages.throwGSSException(14, 0, decode(""), new String[0]);
         }

         value = -1;
      }

      int alg = value;
      byte code = encoded[0];
      // Only an unmatched code reaches the error call.
      mapped: {
         if(flag == 0) {
            switch(code) {
            case 0:
               alg = 2;
               break mapped;
            case 1:
               alg = 1;
               break mapped;
            case 2:
               alg = 3;
               break mapped;
            case 4:
               alg = 5;
               break mapped;
            case 17:
               alg = 4;
               break mapped;
            default:
               code = 14;
            }
         }

         ErrorMessages.throwGSSException(code, 0, decode(""), new String[0]);
      }

      debug.out(11, (new StringBuffer()).append(decode("")).append(alg).append(decode("")).toString());
      debug.out(11, encoded);
      return alg;
   }

   /**
    * Each failed comparison moves expected to the next candidate in the order 8, 6, 7, 9. ALG_NINE
    * is the only seal code whose second byte is not 0; it encodes as {-1, -1}, that is 0xFF 0xFF.
    */
   byte[] encodeSealAlg() throws GSSException {
      int flag = Krb5MechFactory.controlFlag;
      byte[] encoded = new byte[2];
      int code = this.sealAlg;
      int expected = 8;
      // Only an unmatched algorithm reaches the error call.
      mapped: {
         if(flag == 0) {
            if(code == expected) {
               encoded[0] = 2;
               encoded[1] = 0;
               break mapped;
            }

            code = this.sealAlg;
            expected = 6;
         }

         if(flag == 0) {
            if(code == expected) {
               encoded[0] = 0;
               encoded[1] = 0;
               break mapped;
            }

            code = this.sealAlg;
            expected = 7;
         }

         if(flag == 0) {
            if(code == expected) {
               encoded[0] = 16;
               encoded[1] = 0;
               break mapped;
            }

            code = this.sealAlg;
            expected = 9;
         }

         if(flag == 0) {
            if(code == expected) {
               encoded[0] = -1;
               encoded[1] = -1;
               break mapped;
            }

            code = 14;
            expected = 0;
         }

         // Reached only when sealAlg matched none of the four candidates, with code and expected
         // then set to 14 and 0.
         ErrorMessages.throwGSSException(code, expected, decode(""), new Integer[0]);
      }

      debug.out(11, (new StringBuffer()).append(decode("")).append(this.sealAlg).append(decode("")).toString());
      debug.out(11, encoded);
      return encoded;
   }

   /**
    * Mirrors encodeSealAlg by testing the byte pairs {2,0}, {0,0}, {16,0} and {-1,-1} in turn,
    * returning ALG_EIGHT, ALG_SIX, ALG_SEVEN or ALG_NINE. A pair such as {2, 1} matches the first
    * byte of {2,0} but no full pair, so it ends at major code 14.
    */
   static int decodeSealAlg(byte[] encoded) throws GSSException {
      int flag = Krb5MechFactory.controlFlag;
      int alg = -1;
      byte[] checked = encoded;
      if(flag == 0) {
         if(checked == null) {
            ErrorMessages.throwGSSException(14, 0, decode(""));
         }

         checked = encoded;
      }

      int value = checked.length;
      int expected = 2;
      // Only an unmatched byte pair reaches the error call.
      mapped: {
         if(flag == 0) {
            if(value < expected) {
               ErrorMessages.throwGSSException(14, 0, decode(""), new Integer[0]);
            }

            value = encoded[0];
            expected = 2;
         }

         // When the first byte matches but the second does not, value is reloaded from the first
         // byte so the next candidate again tests the first byte.
         if(value == expected) {
            value = encoded[1];
            if(flag == 0) {
               if(value == 0) {
                  alg = 8;
                  break mapped;
               }

               value = encoded[0];
            }
         } else {
            value = encoded[0];
         }

         if(flag == 0) {
            if(value == 0) {
               value = encoded[1];
               if(flag == 0) {
                  if(value == 0) {
                     alg = 6;
                     break mapped;
                  }

                  value = encoded[0];
               }
            } else {
               value = encoded[0];
            }
         }

         int candidate = 16;
         if(flag == 0) {
            if(value == candidate) {
               value = encoded[1];
               if(flag == 0) {
                  if(value == 0) {
                     alg = 7;
                     break mapped;
                  }

                  value = encoded[0];
               }
            } else {
               value = encoded[0];
            }

            candidate = -1;
         }

         // Java bytes are signed, so a 0xFF byte compares equal to -1 here.
         if(flag == 0) {
            if(value == candidate) {
               value = encoded[1];
               candidate = -1;
               if(flag == 0) {
                  if(value == candidate) {
                     alg = 9;
                     break mapped;
                  }

                  value = 14;
                  candidate = 0;
               }
            } else {
               value = 14;
               candidate = 0;
            }
         }

         ErrorMessages.throwGSSException(value, candidate, decode(""), new String[0]);
      }

      debug.out(11, (new StringBuffer()).append(decode("")).append(alg).append(decode("")).toString());
      debug.out(11, encoded);
      return alg;
   }

   // Reverses the XOR obfuscation of a string literal using a five-value repeating key.
   private static String decode(String encoded) {
      // Masks cycle through 46, 33, 75, 26, 53 by index mod 5. The inner loop converts one
      // character per pass and breaks back to the end test, since length is nonzero once a
      // character has been read.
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
                  mask = 46;
                  break;
               case 1:
                  mask = 33;
                  break;
               case 2:
                  mask = 75;
                  break;
               case 3:
                  mask = 26;
                  break;
               default:
                  mask = 53;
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
