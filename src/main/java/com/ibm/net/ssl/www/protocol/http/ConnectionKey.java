/*
 * Base for cached credential keys: each holds a scheme code, an auth type, a lower-cased protocol
 * and host, a port, a realm and a directory path. Subclasses supply the header name, the
 * authorization value and challenge handling. All keys share one static KeyCache: addToCache
 * stores them under the strings toKey builds, and the static getBy methods build lookup strings
 * from a URL, or from a host and port. Which URL accessors are used depends on comparing
 * javaVersion as a string against fixed thresholds.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;
import java.net.URL;

abstract class ConnectionKey implements Cloneable
{
   static final char SECURE_CODE = 's';
   static final char PLAIN_CODE = 'p';

   /**
    * Read once at class load from a system property, and compared as a string, character by
    * character, not numerically.
    */
   static String javaVersion = System.getProperties().getProperty(unscramble(""));

   /**
    * Shared by every key in the process; every put, remove and find in the class goes through it.
    */
   private static KeyCache keyCache = new KeyCache();

   char schemeCode;
   char authType;
   String protocol;
   String host;
   int port;
   String realm;
   String path;

   ConnectionKey(char schemeCode, char authType, String host, int port, String realm)
   {
      this.schemeCode = schemeCode;
      this.authType = authType;
      protocol="";
      // Host is lower-cased here and in every lookup, so matching ignores host case; in this form
      // protocol stays empty and path null.
      this.host = host.toLowerCase();
      this.port = port;
      this.realm = realm;
      this.path = null;
   }

   /**
    * Shallow copy through Object.clone; because the class is Cloneable, the catch branch is not
    * reached.
    */
   public Object clone(){
      try
      {
         return super.clone();

      }
      catch (CloneNotSupportedException cns)
      {
         // This will never happen.
         return null;
      }
   }

   ConnectionKey(char schemeCode, char authType, URL url, String realm)
   {
      this.schemeCode = schemeCode;
      this.authType = authType;
      protocol = url.getProtocol().toLowerCase();
      host = url.getHost().toLowerCase();
      port = url.getPort();
      // At or above the threshold a missing port of -1 becomes the URL's default port; below it
      // the key keeps -1.
      if((port==-1) && (javaVersion.compareTo(unscramble("")) >= 0))
         port = url.getDefaultPort();
      this.realm = realm;
      String file;
      if(javaVersion.compareTo(unscramble("")) >= 0){
         file = url.getPath();
      }else{
         file = stripQuery(url.getFile());
      }
      // An empty path is kept as is; otherwise only its directory part is stored.
      if(file.length() == 0){
         path = file;
      }else{
         path = directoryOf(file);
      }
   }

   static String directoryOf(final String file)
   {
      // Trims a trailing file name only when the last period lies after the last slash:
      // "/a/b/c.html" gives "/a/b/", while "/a/b" and "/a.b/c" come back unchanged.
      final int lastSlash = file.lastIndexOf('/');
      final int lastPeriod = file.lastIndexOf('.');
      if (lastSlash != -1)
         if (lastSlash < lastPeriod)
            return file.substring(0, lastSlash + 1);
         else
            return file;
      else
         return file;
   }

   static ConnectionKey getByUrl(URL url)
   {
      int port = url.getPort();
      if((port==-1) && (javaVersion.compareTo(unscramble("")) >= 0))
         port = url.getDefaultPort();
      String key = unscramble("")
                  +url.getProtocol().toLowerCase()
                  +""
                  +url.getHost().toLowerCase()
                  +""
                  +port;
      // The URL is passed on so the lookup also receives its path.
      return getByKey(key,url);
   }

   static ConnectionKey getByUrlAuth(URL url,String realm,char authType)
   {
      int port = url.getPort();
      if((port==-1) && (javaVersion.compareTo(unscramble("")) >= 0))
         port = url.getDefaultPort();
      String key = unscramble("")
                  +authType
                  +""
                  +url.getProtocol().toLowerCase()
                  +""
                  +url.getHost().toLowerCase()
                  +""
                  +port
                  +""
                  +realm;
      // No URL is given, so this lookup carries no path.
      return getByKey(key,null);
   }

   static ConnectionKey getByKey(String key,URL url)
   {
      // Without a URL the cache is searched with a null path; otherwise the path comes from
      // getPath, or from getFile with the query stripped, by the same version test the constructor
      // uses.
      if(url==null)
         return keyCache.find(key,null);
      String file;
      if(javaVersion.compareTo(unscramble("")) >= 0){
         file = url.getPath();
      }else{
         file = stripQuery(url.getFile());
      }
      return keyCache.find(key,file);
   }

   private static String stripQuery(final String file)
   {
      // The fragment is cut first, then everything from the last '?': "/x/y.cgi?q=1#top" becomes
      // "/x/y.cgi".
      final int hashIndex = file.indexOf('#');
      final String f1;
      if (hashIndex < 0)
         f1 = file;
      else
         f1 = file.substring(0, hashIndex);

      final int qsIndex = f1.lastIndexOf('?');
      final String f;
      if (qsIndex != -1)
         f = f1.substring(0, qsIndex);
      else
         f = f1;
      return f;
   }

   static ConnectionKey getByHostPort(String host,int port)
   {
      String key = unscramble("")+host.toLowerCase()+""+port;
      return keyCache.find(key,null);
   }

   static ConnectionKey getByHostPortType(String host,int port, String realm,char authType)
   {
      String key = unscramble("")
                    +authType
                    +unscramble("")
                    +host.toLowerCase()
                    +""
                    +port
                    +""
                    +realm;
      return keyCache.find(key,null);
   }
   void addToCache(){
      // Keys that require a path are also stored under the shorter form, and removeFromCache drops
      // both, so neither entry outlives the other.
      keyCache.put(toKey(true),this);
      if (requiresPath())
      {
         keyCache.put(toKey(false),this);
      }
   }

   void removeFromCache(){
      keyCache.remove(toKey(true),this);
      if (requiresPath())
      {
         keyCache.remove(toKey(false),this);
      }
   }

   String toKey(boolean usePath)
   {
      // The true form holds scheme code, auth type, protocol, host, port and realm; the false form
      // keeps only scheme code, protocol, host and port, so keys differing only in auth type or
      // realm give the same string.
      if(usePath){
         return ""+schemeCode+""+authType+""+protocol+""+host+""+port+""+realm;
      }else{
         return ""+schemeCode+""+protocol+""+host+""+port;
      }
   }

   abstract boolean requiresPath();
   abstract String getHeaderName();
   abstract String getAuthorization(URL url,String cmd);
   abstract boolean setAuthHeader(RequestHeaders outHeaders,HttpResource resource);
   abstract boolean matches(String s);
   abstract void handleChallenge(String challenge,String cmd,URL url) throws IOException;

   // Restores an obfuscated string literal.
   private static String unscramble(String text)
   {
      char[] chars = text.toCharArray();
      int length = chars.length;
      for (int pos = 0; (pos < length); pos++)
      {
         chars[pos] = ((char)(chars[pos] ^ (pos % 5 == 0 ? 'E' : pos % 5 == 1 ? '*' : pos % 5 == 2 ? '8' : pos % 5 == 3 ? 'e' : '1')));
      }
      return new String(chars);
   }

}
