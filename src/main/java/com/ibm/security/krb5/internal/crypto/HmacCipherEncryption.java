/*
 * Encrypts and decrypts with a per-usage key and a 16-byte keyed checksum. The usage number is
 * written as four little-endian bytes and HMACed under the base key, and the result is stored as
 * the derived key. Encryption puts an 8-byte random confounder in front of the data and HMACs that
 * under the derived key to get a checksum. It HMACs the checksum again to get a per-message cipher
 * key, then emits the checksum followed by the ciphertext. Decryption reverses these steps,
 * compares the checksums and stores the content in the instance, where extractPlainText reads it.
 * The overloads that take no usage number always throw.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.ErrorMessages;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacCipherEncryption
  extends KrbCryptoBase
{
  /**
   * Per-usage key set by deriveKeys before every encrypt or decrypt, and passed as the encryption
   * key.
   */
  private byte[] derivedKey;
  /**
   * Separate array holding the same bytes as derivedKey, passed as the checksum key.
   */
  private byte[] derivedKeyCopy;
  /**
   * Content of the most recent successful decryptAndVerify. It is zero-filled before being
   * replaced and stays null before any decrypt.
   */
  private byte[] keyState;
  private static HexDumpEncoder hexEncoder = null;
  /**
   * Read once at class load from a boolean system property; it gates all output from debugPrint
   * and debugHexDump.
   */
  private static boolean debugEnabled = Boolean.getBoolean(decodeString(""));
  public static final byte[] EMPTY_BYTES;
  public static final byte[] TAG_BYTES;
  public static final int USAGE_ONE = 1;
  public static final int USAGE_TWO = 2;
  public static final int USAGE_SIX = 6;
  
  static
  {
    EMPTY_BYTES = new byte[0];
    
    int j = debugEnabled ? 1 : 0;
    
    if (!KrbCryptoException.bypass) {
      // The hex encoder exists only when debugging is on, which is why debugHexDump checks
      // debugEnabled before touching it.
      if (j != 0) hexEncoder = new HexDumpEncoder();
      j = 10;
    }
    
    // "fortybits" followed by a zero byte
    byte[] tag = new byte[j];
    tag[0] = 102;
    tag[1] = 111;
    tag[2] = 114;
    tag[3] = 116;
    tag[4] = 121;
    tag[5] = 98;
    tag[6] = 105;
    tag[7] = 116;
    tag[8] = 115;
    tag[9] = 0;
    TAG_BYTES = tag;
  }
  
  public static final int USAGE_SEVEN = 7;
  public static final int SIGN_USAGE = 8;
  public static final int SEAL_USAGE = 8;
  public static final int USAGE_ELEVEN = 11;
  public static final int USAGE_TWELVE = 12;
  private static final int HMAC_LENGTH = 16;
  private static final int CONFOUNDER_LENGTH = 8;
  private static final int CHECKSUM_LENGTH = 16;
  
  /**
   * Writes the lowest byte first. For example, usage 2 becomes 02 00 00 00 and 0x01020304 becomes
   * 04 03 02 01.
   */
  public static byte[] intToLittleEndian(int value)
  {
    byte[] bytes = new byte[4];
    bytes[0] = ((byte)value);
    bytes[1] = ((byte)(value >>> 8));
    bytes[2] = ((byte)(value >>> 16));
    bytes[3] = ((byte)(value >>> 24));
    
    debugPrint(new StringBuffer().append(decodeString("")).append(value).append(decodeString("")).toString());
    
    debugHexDump(bytes);
    return bytes;
  }
  
  /**
   * Tests the lowest bit, so 7 gives true and -2 gives false.
   */
  public static boolean isOdd(int value)
  {
    int i = value;
    if (!KrbCryptoException.bypass) {
      i = value & 0x1;
    }
    return (i & 0x1) != 0;
  }
  
  /**
   * Hashes the password's UTF-16 little-endian bytes. Any failure is rethrown as a
   * KrbCryptoException carrying the original exception's toString.
   */
  public static byte[] digest(String password)
    throws KrbCryptoException
  {
    try
    {
      byte[] passwordBytes = toUtf16Bytes(password);
      MessageDigest messageDigest = MessageDigest.getInstance(decodeString(""));
      messageDigest.update(passwordBytes);
      byte[] hash = messageDigest.digest();
      debugPrint(new StringBuffer().append(decodeString("")).append(decodeString("")).toString());
      
      debugHexDump(hash);
      return hash;
    }
    catch (Exception e)
    {
      throw new KrbCryptoException(e.toString(), true);
    }
  }
  
  /**
   * Emits two bytes per char, low byte first, so "Ab" becomes 41 00 62 00. A character outside the
   * basic plane is already two chars in Java and becomes four bytes.
   */
  private static byte[] toUtf16Bytes(String text)
  {
    String str = text;
    if (!KrbCryptoException.bypass) {
      if (str == null) {
        ErrorMessages.report(decodeString(""));
      }
      str = text;
    }
    char[] chars = new char[str.length()];
    text.getChars(0, chars.length, chars, 0);
    
    // little-endian UTF-16: low byte first, then high byte
    int j = 0;
    byte[] bytes = new byte[chars.length * 2];
    for (int i = 0; i < chars.length; i++) {
      bytes[(j++)] = ((byte)(chars[i] & 0xFF));
      bytes[(j++)] = ((byte)(chars[i] >>> 8));
    }
    return bytes;
  }
  
  /**
   * Derives the keys for this usage, then builds checksum plus ciphertext, so the output is
   * data.length + 24 bytes. With debugging on, the inputs and result are dumped.
   */
  public byte[] encrypt(byte[] data, byte[] key, int usage)
    throws KrbCryptoException
  {
    boolean bypass = KrbCryptoException.bypass;
    byte[] result = data;
    
    if (!bypass) {
      if (result == null) {
        ErrorMessages.report(decodeString(""));
      }
      deriveKeys(key, usage);
      result = encryptWithChecksum(data, derivedKey, derivedKeyCopy);
    }
    
    if (!bypass) {
      if (!debugEnabled) {
        return result;
      }
      debugPrint(new StringBuffer().append(decodeString("")).append(usage).append(decodeString("")).toString());
      debugHexDump(data);
      debugHexDump(key);
    }
    
    debugHexDump(result);
    return result;
  }
  
  /**
   * Worked example: 10 bytes of data give an 18-byte plain block with the confounder, a 16-byte
   * checksum, 18 bytes of ciphertext and 34 bytes of output. The length check relies on the cipher
   * returning as many bytes as it gets.
   */
  protected byte[] encryptWithChecksum(byte[] data, byte[] encryptionKey, byte[] checksumKey)
    throws KrbCryptoException
  {
    try
    {
      byte[] confounder = RandomBytes.generate(8);
      byte[] plain = new byte[8 + data.length];
      System.arraycopy(confounder, 0, plain, 0, 8);
      System.arraycopy(data, 0, plain, 8, data.length);
      
      Mac mac = Mac.getInstance(decodeString(""));
      
      // The checksum covers the confounder as well as the data.
      byte[] checksum = hmacDigest(mac, checksumKey, plain);
      
      // The per-message cipher key is the first 16 bytes of an HMAC over the checksum under the
      // encryption key, so the receiver can rebuild it from the first 16 bytes of the message.
      byte[] block = hmacTruncated(mac, encryptionKey, checksum, 0, 16);
      
      block = encryptBlock(block, plain);
      
      byte[] output = new byte[block.length + 16];
      System.arraycopy(checksum, 0, output, 0, 16);
      System.arraycopy(block, 0, output, 16, block.length);
      
      int expectedLength = data.length + 16 + 8;
      if (expectedLength != output.length) {
        throw new KrbCryptoException(decodeString(""), new Integer[] { new Integer(output.length), new Integer(expectedLength) });
      }
      
      return output;
    }
    catch (KrbCryptoException e) {
      throw e;
    } catch (Exception e) {
      throw new KrbCryptoException(e.toString(), true);
    }
  }
  
  /**
   * Leaves data unchanged; the recovered content goes into keyState and is read with
   * extractPlainText.
   */
  public void decrypt(byte[] data, byte[] key, int usage) throws KrbApErrException, KrbCryptoException
  {
    if (data == null) {
      ErrorMessages.report(decodeString(""));
    }
    
    deriveKeys(key, usage);
    decryptAndVerify(data, derivedKey, derivedKeyCopy);
    
    if (!KrbCryptoException.bypass) {
      if (!debugEnabled) {
        return;
      }
      debugPrint(new StringBuffer().append(decodeString("")).append(usage).append(decodeString("")).toString());
      debugHexDump(data);
      debugHexDump(key);
    }
    
    debugHexDump(keyState);
  }
  
  /**
   * Expects data laid out as 16 bytes of checksum followed by the ciphertext. For example, 34
   * bytes yield 18 bytes of plain block and 10 bytes of content. Input shorter than 24 bytes makes
   * a negative array size, which the generic catch turns into a KrbCryptoException.
   */
  protected void decryptAndVerify(byte[] data, byte[] encryptionKey, byte[] checksumKey)
    throws KrbApErrException, KrbCryptoException
  {
    boolean bypass = KrbCryptoException.bypass;
    try
    {
      Mac mac = Mac.getInstance(decodeString(""));
      
      // Only the first 16 bytes, the received checksum, are HMACed, which rebuilds the same
      // per-message key that encryptWithChecksum used.
      byte[] messageKey = hmacTruncated(mac, encryptionKey, data, 0, 16);
      
      byte[] plain = new byte[data.length - 16];
      System.arraycopy(data, 16, plain, 0, plain.length);
      
      plain = decryptBlock(messageKey, plain);
      
      byte[] content = new byte[data.length - 16 - 8];
      System.arraycopy(plain, 8, content, 0, content.length);
      
      // The checksum is recomputed over the whole decrypted block, confounder included, to match
      // how it was produced.
      byte[] expected = hmacDigest(mac, checksumKey, plain);
      
      byte[] received = new byte[16];
      System.arraycopy(data, 0, received, 0, 16);
      
      if (!bypass) {
        // On a mismatch this throws before keyState is touched, so the previous content survives a
        // failed check.
        if (!MessageDigest.isEqual(received, expected)) {
          throw new KrbCryptoException(decodeString(""), false);
        }
        
        // Pointing received at the old keyState makes the null check below skip the zero-fill on
        // the first decrypt, when there is nothing to wipe yet.
        received = this.keyState;
      }
      
      if (received != null) {
        Arrays.fill(this.keyState, (byte)0);
      }
      this.keyState = content;
      return;
    }
    catch (KrbCryptoException e) {
      throw e;
    } catch (Exception e) {
      throw new KrbCryptoException(e.toString(), true);
    }
  }
  
  /**
   * Passes a null Mac, so hmacTruncated obtains a fresh instance.
   */
  public static byte[] keyedChecksum(byte[] key, int usage) throws KrbCryptoException
  {
    return keyedChecksumWithMac(null, key, usage);
  }
  
  /**
   * The usage number is HMACed under the key. For example, usage 2 HMACs 02 00 00 00 and keeps 16
   * bytes of the result.
   */
  public static byte[] keyedChecksumWithMac(Mac mac, byte[] key, int usage)
    throws KrbCryptoException
  {
    boolean bypass = KrbCryptoException.bypass;
    byte[] usageBytes = key;
    
    if (!bypass) {
      if (usageBytes == null) {
        ErrorMessages.report(decodeString(""));
      }
      
      usageBytes = intToLittleEndian(usage);
    }
    
    try
    {
      byte[] result = hmacTruncated(mac, key, usageBytes, 0, usageBytes.length);
      
      if (!bypass) {
        if (!debugEnabled) {
          return result;
        }
        debugPrint(new StringBuffer().append(decodeString("")).append(usage).append(decodeString("")).toString());
        debugHexDump(key);
      }
      
      debugHexDump(result);
      return result;
    }
    catch (Exception e) {
      throw new KrbCryptoException(e.toString(), true);
    }
  }
  
  /**
   * The two fields end up with equal bytes but are distinct arrays, so each is used in only one of
   * its two roles.
   */
  private void deriveKeys(byte[] key, int usage) throws KrbCryptoException
  {
    this.derivedKey = keyedChecksum(key, usage);
    this.derivedKeyCopy = new byte[this.derivedKey.length];
    System.arraycopy(this.derivedKey, 0, this.derivedKeyCopy, 0, this.derivedKey.length);
  }
  
  private byte[] encryptBlock(byte[] key, byte[] data)
    throws Exception
  {
    return crypt(key, data, true);
  }
  
  private byte[] decryptBlock(byte[] key, byte[] data)
    throws Exception
  {
    return crypt(key, data, false);
  }
  
  public static byte[] crypt(byte[] key, byte[] data, boolean encrypt)
    throws Exception
  {
    return cryptRange(key, data, 0, data.length, encrypt);
  }
  
  /**
   * Creates a new Cipher on every call and processes data[offset, offset + length) in a single
   * doFinal, with the mode chosen by encrypt.
   */
  public static byte[] cryptRange(byte[] key, byte[] data, int offset, int length, boolean encrypt)
    throws Exception
  {
    boolean bypass = KrbCryptoException.bypass;
    Cipher cipher = Cipher.getInstance(decodeString(""));
    
    SecretKeySpec keySpec = new SecretKeySpec(key, decodeString(""));
    
    if (!bypass) {
      if (!encrypt) {
        cipher.init(Cipher.DECRYPT_MODE, keySpec);
      }
      else {
        cipher.init(Cipher.ENCRYPT_MODE, keySpec);
      }
    }
    if (bypass) {
      cipher.init(Cipher.DECRYPT_MODE, keySpec);
    }
    byte[] result = cipher.doFinal(data, offset, length);
    
    if (!bypass) {
      if (!debugEnabled) {
        return result;
      }
      debugPrint(new StringBuffer().append(decodeString("")).append(offset).append(decodeString("")).append(length).append(decodeString("")).append(encrypt).append(decodeString("")).toString());
      debugHexDump(data);
      debugHexDump(key);
    }
    
    debugHexDump(result);
    return result;
  }
  
  public static byte[] hmacDigest(Mac mac, byte[] key, byte[] data)
    throws Exception
  {
    return hmacTruncated(mac, key, data, 0, data.length);
  }
  
  /**
   * Calls init on every use, so a Mac passed in is rekeyed each time. A 20-byte result is cut to
   * its first 16 bytes; anything under 16 bytes is rejected, with the actual and required lengths
   * given as arguments.
   */
  public static byte[] hmacTruncated(Mac mac, byte[] key, byte[] data, int offset, int length)
    throws Exception
  {
    boolean bypass = KrbCryptoException.bypass;
    Mac hmac = mac;
    if (!bypass) {
      if (hmac == null) {
        hmac = Mac.getInstance(decodeString(""));
      }
    }
    hmac.init(new SecretKeySpec(key, decodeString("")));
    
    hmac.update(data, offset, length);
    byte[] digest = hmac.doFinal();
    
    // Longer results are cut to 16 bytes, shorter ones are rejected
    int i = 16;
    int j = digest.length;
    if (!bypass && j > i) {
      byte[] truncated = new byte[16];
      System.arraycopy(digest, 0, truncated, 0, 16);
      digest = truncated;
    } else if (j < i) {
      throw new KrbCryptoException(decodeString(""), new Integer[] { new Integer(digest.length), new Integer(16) });
    }
    
    debugPrint(new StringBuffer().append(decodeString("")).append(offset).append(decodeString("")).append(length).append(decodeString("")).toString());
    
    debugHexDump(data);
    debugHexDump(key);
    
    debugHexDump(digest);
    return digest;
  }
  
  /**
   * Ignores its argument and returns the content from the last successful decrypt, or null if
   * there has been none.
   */
  public byte[] extractPlainText(byte[] data)
  {
    return this.keyState;
  }
  
  public int getType() {
    return EncryptedData.KERB_ETYPE_RC4_HMAC;
  }
  
  public int getBlockSize() {
    return 8;
  }
  
  public int getConfounderSize() {
    return 0;
  }
  
  public int getPadSize() {
    return 0;
  }
  
  public int getChecksumSize() {
    return 16;
  }
  
  public int getKeySize() {
    return -1;
  }
  
  public int getFlag() {
    return 23;
  }
  
  public int getMacSize()
  {
    return 16;
  }
  
  /**
   * Always throws; this type produces checksums only through the usage-based methods.
   */
  public byte[] computeChecksum(byte[] data, int length) throws KrbCryptoException
  {
    throw new KrbCryptoException(decodeString(""), new String[] { decodeString("") });
  }
  
  /**
   * The overloads without a usage number always throw, so callers must use encrypt(data, key,
   * usage) and decrypt(data, key, usage).
   */
  public byte[] encrypt(byte[] data, byte[] key)
    throws KrbCryptoException
  {
    throw new KrbCryptoException(decodeString(""), new String[] { decodeString(""), decodeString("") });
  }
  
  public byte[] encryptWithKey(byte[] data, byte[] key, byte[] ivec)
    throws KrbCryptoException
  {
    throw new KrbCryptoException(decodeString(""), new String[] { decodeString(""), decodeString("") });
  }
  
  public void decrypt(byte[] data, byte[] key)
    throws KrbApErrException, KrbCryptoException
  {
    throw new KrbCryptoException(decodeString(""), new String[] { decodeString(""), decodeString("") });
  }
  
  public void verifyWithKey(byte[] data, byte[] key, byte[] ivec)
    throws KrbApErrException, KrbCryptoException
  {
    throw new KrbCryptoException(decodeString(""), new String[] { decodeString(""), decodeString("") });
  }
  
  /**
   * Prints nothing unless debugEnabled is set; the output is flushed at once.
   */
  static void debugPrint(String message) {
    if (!debugEnabled) {
      return;
    }
    System.out.println(new StringBuffer().append(decodeString("")).append(message).toString());
    System.out.flush();
  }
  
  /**
   * Uses hexEncoder, which the static initializer creates only when debugEnabled is true.
   */
  static void debugHexDump(byte[] data) {
    if (!debugEnabled) {
      return;
    }
    String str = hexEncoder.encodeBuffer(data);
    System.out.println(new StringBuffer().append(decodeString("")).append(str).toString());
    System.out.flush();
  }
  
  // Reverses the XOR obfuscation of string constants.
  private static String decodeString(String encoded)
  {
    int index = 0;
    char[] chars = encoded.toCharArray();
    int length = chars.length;
    while (index < length) {
      // Each char is XORed with the key char at index mod 5, so applying the method twice gives
      // back the input.
      chars[index] = ((char)(chars[index] ^ "!F$AT".charAt(index % 5)));
      index++;
    }
    return new String(chars);
  }
}
