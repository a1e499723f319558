/*
 * Computes a checksum by feeding the whole input array to a MessageDigest whose algorithm name
 * comes from decodeString. It also reports the fixed sizes for its checksum type: 16-byte
 * checksums, 8-byte blocks, a key size of 7 and no confounder.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.EncryptedData;

import java.security.MessageDigest;

public final class DigestChecksum
  extends ChecksumBase
{
  public int getType()
  {
    return EncryptedData.ETYPE_DES_CBC_MD5;
  }
  
  public int getConfounderSize() {
    return 0;
  }
  
  public int getBlockSize() {
    return 8;
  }
  
  public int getKeySize() {
    return 7;
  }
  
  public int getChecksumSize() {
    return 16;
  }
  
  /**
   * Hashes every byte of data in one update. A failure to obtain the digest is wrapped with the
   * lookup exception's message as an argument, and any failure while hashing becomes a
   * KrbCryptoException carrying that message.
   */
  public byte[] computeChecksum(byte[] data, int length) throws KrbCryptoException
  {
    MessageDigest digest = null;
    try
    {
      digest = MessageDigest.getInstance(decodeString(""));
    }
    catch (Exception e) {
      throw new KrbCryptoException(decodeString(""), new String[] { e.getMessage() });
    }
    
    try
    {
      digest.update(data);
      return digest.digest();
    } catch (Exception e) {
      throw new KrbCryptoException(e.getMessage(), true);
    }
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
      chars[index] = ((char)(chars[index] ^ "3^-J2".charAt(index % 5)));
      index++;
    }
    return new String(chars);
  }
}
