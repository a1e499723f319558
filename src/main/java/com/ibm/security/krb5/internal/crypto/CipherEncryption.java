package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.internal.KrbApErrException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

public class CipherEncryption
  extends KrbCryptoBase
{
  public int getType()
  {
    return 23;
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
  
  public byte[] computeChecksum(byte[] data, int length)
    throws KrbCryptoException
  {
    return null;
  }
  
  public int getChecksumSize() {
    return 16;
  }
  
  public int getKeySize() {
    return -1;
  }
  
  public int getFlag() {
    return 1;
  }
  
  public int getMacSize() {
    return 8;
  }
  
  public byte[] encryptWithKey(byte[] data, byte[] key, byte[] ivec) throws KrbCryptoException {
    return encrypt(data, key);
  }
  
  public void verifyWithKey(byte[] data, byte[] key, byte[] ivec) throws KrbApErrException, KrbCryptoException
  {
    decrypt(data, key);
  }
  
  public byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException {
    byte[] buffer = new byte[data.length + getBlockSize() + getChecksumSize()];
    
    byte[] temp = RandomBytes.generate(getBlockSize());
    System.arraycopy(temp, 0, buffer, 0, getBlockSize());
    System.arraycopy(data, 0, buffer, getDataOffset(), data.length);
    
    temp = computeChecksum(buffer, buffer.length);
    System.arraycopy(temp, 0, buffer, getChecksumOffset(), getChecksumSize());
    
    return cipherCrypt(buffer, key, true);
  }
  
  public void decrypt(byte[] data, byte[] key)
    throws KrbApErrException, KrbCryptoException
  {
    byte[] decrypted = cipherCrypt(data, key, false);
    System.arraycopy(decrypted, 0, data, 0, data.length);
    
    if (!checksumMatches(decrypted)) throw new KrbApErrException(31);
  }
  
  private byte[] cipherCrypt(byte[] data, byte[] key, boolean encrypt)
    throws KrbCryptoException
  {
    Cipher cipher = null;
    try
    {
      cipher = Cipher.getInstance(decodeString(""));
    } catch (Exception e) {
      throw new KrbCryptoException(decodeString(""), new String[] { e.getMessage() });
    }
    SecretKeySpec keySpec = new SecretKeySpec(key, decodeString(""));
    
    SecretKey secretKey = null;
    try
    {
      secretKey = SecretKeyFactory.getInstance(decodeString("")).generateSecret(keySpec);
    } catch (Exception e) {
      throw new KrbCryptoException(e.getMessage(), true);
    }
    
    try
    {
      if (encrypt) {
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        if (KrbCryptoException.bypass) {
          cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        }
      } else {
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
      }
      return cipher.doFinal(data);
    }
    catch (Exception e) {
      throw new KrbCryptoException(e.getMessage(), true);
    }
  }
  
  public byte[] encrypt(byte[] data, byte[] key, int usage) throws KrbCryptoException {
    return encrypt(data, key);
  }
  
  public void decrypt(byte[] data, byte[] key, int usage) throws KrbApErrException, KrbCryptoException
  {
    decrypt(data, key);
  }
  
  // Reverses the XOR obfuscation of string constants.
  private static String decodeString(String encoded)
  {
    int index = 0;
    char[] chars = encoded.toCharArray();
    int length = chars.length;
    while (index < length) {
      chars[index] = ((char)(chars[index] ^ "e\u0004>9V".charAt(index % 5)));
      index++;
    }
    return new String(chars);
  }
}
