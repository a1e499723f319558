/*
 * Builds a fixed Basic-type credential key for a host, port and realm, or for a URL and realm. The
 * authorization value is computed once in the constructor, either from a ready-made string or from
 * a user name and password. setAuthHeader later writes that value unchanged into outgoing request
 * headers, under a header name chosen from schemeCode. Challenges are ignored, and matches always
 * returns false.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Arrays;

class AuthenticationKey extends ConnectionKey
{
   static final char BASIC_TYPE    = 'B';
   /**
    * Complete header value produced by the constructor; getAuthorization returns it whatever
    * arguments it is given.
    */
   String authValue;

   public AuthenticationKey(boolean securetype,
                              String host,
                              int port,
                              String realm,
                              String authorization)
   {
      super( (securetype?PLAIN_CODE:SECURE_CODE),BASIC_TYPE,host,port,realm);
      authValue = unscramble("")+authorization;
   }

   public AuthenticationKey(boolean securetype,
                              String host,
                              int port,
                              String realm,
                              PasswordAuthentication pa)
   {
      super( (securetype?PLAIN_CODE:SECURE_CODE),BASIC_TYPE,host,port,realm);
      String userAndPassword = pa.getUserName() + "";

      byte[] newBytes;
      // The user-name part is converted with the charset named by unscramble, falling back to the
      // platform default charset if that lookup or conversion throws.
      try {
          newBytes = userAndPassword.getBytes(unscramble(""));
      } catch (Exception e){
          newBytes = userAndPassword.getBytes();
      }
      char[] pwChars = pa.getPassword();
      byte[] pwBytes = new byte[pwChars.length];
      // Each password char is narrowed to its low 8 bits, so any char above 0xFF keeps only its
      // low byte; for example 0x0141 becomes 0x41.
      for (int i=0; i<pwChars.length; i++)
      {
         pwBytes[i] = (byte)pwChars[i];
      }
      // User-name bytes come first and the password bytes follow, in one buffer handed to
      // ByteEncoder.
      byte[] totalChars = new byte[newBytes.length + pwBytes.length];
      System.arraycopy(newBytes, 0, totalChars, 0, newBytes.length);
      System.arraycopy(pwBytes, 0, totalChars, newBytes.length, pwBytes.length);

      ByteEncoder encoder = new ByteEncoder();
      authValue = ""+unscramble("")+encoder.encode(totalChars);
      // The char array from getPassword and both byte buffers are overwritten once authValue is
      // built, so these arrays hold no plaintext after the constructor returns.
      Arrays.fill(pwChars,' ');
      Arrays.fill(pwBytes,(byte)0);
      Arrays.fill(totalChars,(byte)0);
   }

   public AuthenticationKey(boolean securetype,
                              URL url,
                              String realm,
                              String authorization)
   {
      super( (securetype?PLAIN_CODE:SECURE_CODE),BASIC_TYPE,url,realm);
      authValue = unscramble("")+authorization;
   }

   /**
    * Same steps as the host-and-port form, but the ConnectionKey URL constructor takes protocol,
    * host, port and path from the URL.
    */
   public AuthenticationKey(boolean securetype,
                              URL url,
                              String realm,
                              PasswordAuthentication pa)
   {
      super( (securetype?PLAIN_CODE:SECURE_CODE),BASIC_TYPE,url,realm);
      String userAndPassword = pa.getUserName() + "";

      byte newBytes[];
      try {
          newBytes = userAndPassword.getBytes(unscramble(""));
      } catch (Exception e){
          newBytes = userAndPassword.getBytes();
      }
      char[] pwChars = pa.getPassword();
      byte[] pwBytes = new byte[pwChars.length];
      for (int i=0; i<pwChars.length; i++)
      {
         pwBytes[i] = (byte)pwChars[i];
      }
      byte[] totalChars = new byte[newBytes.length + pwBytes.length];
      System.arraycopy(newBytes, 0, totalChars, 0, newBytes.length);
      System.arraycopy(pwBytes, 0, totalChars, newBytes.length, pwBytes.length);

      ByteEncoder encoder = new ByteEncoder();
      authValue = ""+unscramble("")+encoder.encode(totalChars);
      Arrays.fill(pwChars,' ');
      Arrays.fill(pwBytes,(byte)0);
      Arrays.fill(totalChars,(byte)0);
   }

   /**
    * Returning true makes addToCache and removeFromCache handle this key under both of its cache
    * key forms.
    */
   boolean requiresPath()
   {
      return true;
   }

   String getHeaderName()
   {
      // The header name depends only on schemeCode, which the constructor set from securetype.
      if(schemeCode == SECURE_CODE)
         return unscramble("");
      else
         return unscramble("");
   }

   boolean setAuthHeader(RequestHeaders outHeaders,HttpResource resource)
   {
      // Always reports success; the resource argument is not consulted.
      outHeaders.set(getHeaderName(),getAuthorization(null,null));
      return true;
   }

   String getAuthorization(URL url,String cmd){
      return authValue;
   }

   /**
    * The credential is fixed, so no command matches and handleChallenge leaves the key unchanged.
    */
   boolean matches(String cmd){
      return false;
   }

   void handleChallenge(String challenge,String method,URL url){;}

   // Restores an obfuscated string literal.
   private static String unscramble(String text)
   {
      char[] chars = text.toCharArray();
      int length = chars.length;
      for (int pos = 0; (pos < length); pos++)
      {
         // Each char is XORed with one of five constants chosen by its index mod 5, so running the
         // method twice gives back the input.
         chars[pos] = ((char)(chars[pos] ^ (pos % 5 == 0 ? 'P' : pos % 5 == 1 ? '\017' : pos % 5 == 2 ? '1' : pos % 5 == 3 ? '\026' : '`')));
      }
      return new String(chars);
   }
}
