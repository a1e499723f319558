/*
 * Returned by KrbCryptoBase.getInstance for ETYPE_DES_CBC_CRC. Its 4-byte checksum size matches
 * the length Crc32Suite produces, and it fixes where the data starts in a decrypted frame.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.EncryptedData;

/**
 * The des-cbc-crc engine (encryption type 1): the DES CBC frame, block and
 * confounder sizes of CipherEncryption with the 4-byte CRC-32 of Crc32Suite
 * as its checksum.
 */
public final class Crc32Checksum
  extends ChecksumBase
{
  public int getType()
  {
    return EncryptedData.ETYPE_DES_CBC_CRC;
  }
  
  public int getKeySize() {
    return 7;
  }
  
  public int getChecksumSize() {
    return 4;
  }
  
  public byte[] computeChecksum(byte[] data, int length)
  {
    return new Crc32Suite().checksum(data, 0);
  }
}
