/*
 * Builds and parses Kerberos wrap tokens. For encoding (type 1), a fixed token header, the token
 * header bytes, an 8-byte random confounder, the payload and a trailing byte 1 are checksummed
 * with a truncated HMAC. The sequence number is then encrypted using that checksum, and the body
 * is sealed with a key derived from the session key and the encrypted sequence number. Decoding
 * (type 2) reverses this in parseToken: it unseals, recomputes and compares the checksum, and
 * returns a type 3 token holding the recovered message, its privacy flag and the sequence number.
 * The payload fields refer to the caller's buffer; data is a private copy made only for type 3.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.ErrorReporter;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.HmacCipherEncryption;
import com.ibm.security.krb5.internal.crypto.RandomBytes;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import javax.crypto.Mac;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Krb5WrapToken extends WrapToken
{
  private static final byte flagByte = 1;
  private static final int version = 1;
  private static final int checksumLength = 8;
  private static final byte padMask = -16;
  private static final byte[] tokenHeader = HmacCipherEncryption.intToLittleEndian(13);
  private byte[] payload;
  private int payloadOffset;
  private int payloadLength;
  private byte[] data;
  private Debug debug = new Debug();

  protected Krb5WrapToken(int tokenType, byte[] buf, int offset, int len, MessageProp prop, int seqNumber, boolean initiator, EncryptionKey key, SignSealAlgorithm suite)
    throws GSSException
  {
    super(tokenType, prop, seqNumber, initiator, key, suite);
    int i = Krb5MechFactory.controlFlag;
    if ((i == 0) && (buf == null))
      ErrorReporter.raise(11, 0, decodeString(""));
    // The slice must fit in the buffer: with buf.length 10 and offset 4, len may be at most 6, or
    // code 11 is raised.
    int j = buf.length - offset;
    int k = len;
    if (i == 0)
    {
      if (j < k)
        ErrorReporter.raise(11, 0, decodeString(""), new Integer[0]);
      this.payload = buf;
      this.payloadOffset = offset;
      this.payloadLength = len;
      // token type 3 keeps its own copy of the data
      j = tokenType;
      k = 3;
    }
    if (j != k)
      return;
    this.data = new byte[len];
    System.arraycopy(buf, offset, this.data, 0, len);
  }

  protected Krb5WrapToken(int tokenType, MessageProp prop, int seqNumber, boolean initiator, EncryptionKey key, SignSealAlgorithm suite)
    throws GSSException
  {
    super(tokenType, prop, seqNumber, initiator, key, suite);
  }

  byte[] getData()
    throws GSSException
  {
    // Only type 3 tokens, the results of parseToken, carry data; any other type raises code 11.
    int i = this.tokenType;
    int j = 3;
    if (Krb5MechFactory.controlFlag == 0)
    {
      if (i == j)
        return this.data;
      i = 11;
      j = 0;
    }
    ErrorReporter.raise(i, j, decodeString(""), new Integer[0]);
    return null;
  }

  byte[] encode()
    throws GSSException
  {
    int i = Krb5MechFactory.controlFlag;
    int j = this.tokenType;
    int k = 1;
    if (i == 0)
    {
      // Only type 1 tokens can be encoded; other types fall through to code 11.
      if (j == k)
      {
        try
        {
          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          byte[] header = buildHeader();
          // The layout is fixed header, token header, 8-byte confounder, payload, then one
          // trailing byte set to 1.
          byte[] plain = new byte[tokenHeader.length + header.length + 8 + this.payloadLength + 1];
          System.arraycopy(tokenHeader, 0, plain, 0, tokenHeader.length);
          int m = tokenHeader.length;
          System.arraycopy(header, 0, plain, m, header.length);
          m += header.length;
          System.arraycopy(RandomBytes.generate(8), 0, plain, m, 8);
          m += 8;
          System.arraycopy(this.payload, this.payloadOffset, plain, m, this.payloadLength);
          plain[(m + this.payloadLength)] = 1;
          byte[] checksum = computeHmac(this.key, plain);
          // The sequence number is encrypted with the checksum, so the checksum must be computed
          // first and sent alongside it.
          byte[] encSeqNumber = new Rc4HmacSeqNumberCipher(this.initiator, checksum, this.key).encryptSeqNumber(this.seqNumber);
          byte[] sealed = sealData(this.key, encSeqNumber, plain, this.prop.getPrivacy());
          // sealData drops the first 12 bytes of plain, so the sealed part must be confounder,
          // payload and trailing byte; with a 5-byte payload, 14 bytes are expected.
          int n = 8 + this.payloadLength + 1;
          if (sealed.length != n)
            ErrorReporter.raise(11, 0, decodeString(""), new Integer[0]);
          // Wire order is header, encrypted sequence number, checksum, then the sealed body;
          // parseHeader must read the same order.
          bos.write(header);
          bos.write(encSeqNumber);
          bos.write(checksum);
          bos.write(sealed);
          return encodeToken(bos.toByteArray());
        }
        catch (GSSException e)
        {
          // GSSExceptions pass through unchanged, while any other failure, such as a missing
          // digest algorithm, becomes code 11.
          throw e;
        }
        catch (Exception e)
        {
          ErrorReporter.raise(11, 0, decodeString(""), new String[0]);
          return null;
        }
      }
      j = 11;
      k = 0;
    }
    ErrorReporter.raise(j, k, decodeString(""), new Integer[0]);
    return null;
  }

  DesKeys decode()
    throws GSSException
  {
    // Only type 2 tokens are decoded; the bytes are read from the slice given to the constructor.
    if ((Krb5MechFactory.controlFlag == 0) && (this.tokenType != 2))
      ErrorReporter.raise(11, 0, decodeString(""), new Integer[0]);
    return parseToken(DesKeys.readTokenBytes(this.payload, this.payloadOffset, this.payloadLength));
  }

  protected DesKeys parseToken(byte[] tok)
    throws GSSException
  {
    int i = Krb5MechFactory.controlFlag;
    try
    {
      ParsedToken parsed = parseHeader(tok);
      // The sequence number is decrypted with the received checksum before that checksum has been
      // verified; it is used only after the comparison below succeeds.
      int seqNumber = new Rc4HmacSeqNumberCipher(this.initiator, parsed.getChecksum(), this.key).decryptSeqNumber(parsed.getEncryptedSeqNumber());
      boolean privacy = true;
      byte[] plain = null;
      int sealAlg = parsed.getSealAlgorithm();
      if (i == 0)
      {
        // Seal algorithm 7 means the body was encrypted and must be unsealed; 9 means it was sent
        // in clear with privacy off; any other value raises code 14.
        if (sealAlg == 7)
        {
          privacy = true;
          plain = unsealData(this.key, parsed.getEncryptedSeqNumber(), parsed.getData());
        }
        else if (sealAlg == 9)
        {
          plain = parsed.getData();
          privacy = false;
        }
        else
        {
          ErrorReporter.raise(14, 0, decodeString(""), new Integer[0]);
        }
      }
      else
      {
        ErrorReporter.raise(sealAlg, 7, decodeString(""), new Integer[0]);
      }
      // Strips the 8-byte confounder and the trailing byte: a 14-byte plain gives a 5-byte message
      // copied from offset 8. For algorithm 9, a body shorter than 9 bytes fails here and is
      // reported as code 11 by the catch below.
      byte[] message = new byte[plain.length - 8 - 1];
      System.arraycopy(plain, 8, message, 0, message.length);
      byte[] header = parsed.getHeader();
      // The HMAC input is rebuilt in the same layout encode used, so a sender and receiver with
      // the same key get the same checksum.
      byte[] hmacInput = new byte[tokenHeader.length + header.length + plain.length];
      System.arraycopy(tokenHeader, 0, hmacInput, 0, tokenHeader.length);
      int m = tokenHeader.length;
      System.arraycopy(header, 0, hmacInput, m, header.length);
      System.arraycopy(plain, 0, hmacInput, m + header.length, plain.length);
      // The digest compare uses MessageDigest.isEqual; a mismatch raises code 6 and no token is
      // returned.
      int n = MessageDigest.isEqual(computeHmac(this.key, hmacInput), parsed.getChecksum()) ? 1 : 0;
      if (i == 0)
      {
        if (n == 0)
          ErrorReporter.raise(6, 0, decodeString(""));
      }
      else
        ErrorReporter.raise(n, 0, decodeString(""));
      MessageProp msgProp = new MessageProp(false);
      msgProp.setPrivacy(privacy);
      // The result is a type 3 token, so the message can later be read through getData.
      return new Krb5WrapToken(3, message, 0, message.length, msgProp, seqNumber, this.initiator, this.key, cipherSuiteFor(sealAlg, this.key));
    }
    catch (GSSException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      ErrorReporter.raise(11, 0, decodeString(""), new String[0]);
      return null;
    }
  }

  private byte[] sealData(EncryptionKey key, byte[] encSeqNumber, byte[] plain, boolean privacy)
    throws Exception
  {
    // The first 12 bytes of plain (fixed header and token header) are checksummed but never sealed
    // or sent in the body.
    byte[] body = new byte[plain.length - 12];
    byte[] sealKey = plain;
    if (Krb5MechFactory.controlFlag == 0)
    {
      System.arraycopy(plain, 12, body, 0, body.length);
      // Without privacy the body is returned unencrypted; the checksum still protects it.
      if (!privacy)
        return body;
      sealKey = deriveSubkey(key, encSeqNumber);
    }
    return HmacCipherEncryption.cryptRange(sealKey, body, 0, body.length, true);
  }

  private byte[] unsealData(EncryptionKey key, byte[] encSeqNumber, byte[] data)
    throws Exception
  {
    // The same derived key that sealData uses decrypts here, so both sides must use the same
    // encrypted sequence number.
    byte[] plain = HmacCipherEncryption.cryptRange(deriveSubkey(key, encSeqNumber), data, 0, data.length, false);
    // At least 9 bytes are needed for the confounder and the trailing byte; anything shorter
    // raises code 11.
    if ((Krb5MechFactory.controlFlag == 0) && (plain.length < 9))
      ErrorReporter.raise(11, 0, decodeString(""), new Integer[0]);
    return plain;
  }

  private byte[] deriveSubkey(EncryptionKey key, byte[] encSeqNumber)
    throws Exception
  {
    int i = Krb5MechFactory.controlFlag;
    byte[] keyBytes = key.getBytes();
    byte[] maskedBytes = new byte[keyBytes.length];
    int j = 0;
    // the alternate path skips the first bounds check
    boolean bool = i == 0;
    while (true)
    {
      byte[] result = maskedBytes;
      if ((bool) && (j >= keyBytes.length))
      {
        EncryptionKey maskedKey = new EncryptionKey(maskedBytes, key.getKeyType(), key.getKeyVersionNumber());
        result = new KeyedChecksum(maskedKey, encSeqNumber, 0).getChecksum();
        if (i == 0)
          return result;
      }
      // Each key byte is XORed with 0xF0, so a byte 0x12 becomes 0xE2. The masked key then keys a
      // checksum over the encrypted sequence number, and that checksum is the seal key.
      result[j] = ((byte)((keyBytes[j] ^ 0xFFFFFFF0) & 0xFF));
      j++;
      bool = true;
    }
  }

  private byte[] computeHmac(EncryptionKey key, byte[] data)
    throws Exception
  {
    int i = Krb5MechFactory.controlFlag;
    byte[] digest = MessageDigest.getInstance(decodeString("")).digest(data);
    Mac mac = Mac.getInstance(decodeString(""));
    // The inner HMAC derives a key from the session key and an empty input; the outer HMAC with
    // that key runs over the digest of the data.
    byte[] hmac = HmacCipherEncryption.hmacDigest(mac, HmacCipherEncryption.hmacDigest(mac, key.getBytes(), HmacCipherEncryption.EMPTY_BYTES), digest);
    // A longer HMAC is cut to its first 8 bytes, the checksum size on the wire; any other length
    // raises code 11.
    if ((i == 0) && (hmac.length > 8))
    {
      byte[] truncated = new byte[8];
      System.arraycopy(hmac, 0, truncated, 0, 8);
      return truncated;
    }
    if (hmac.length != 8)
      ErrorReporter.raise(11, 0, decodeString(""), new Integer[0]);
    return hmac;
  }

  // XOR-decodes a string with a five-value key
  private static String decodeString(String paramString)
  {
    char[] arrayOfChar = paramString.toCharArray();
    int i = arrayOfChar.length;
    int j = 0;
    boolean bool = i > -1;
    while (true)
    {
      if ((bool) && (j >= i))
        return new String(arrayOfChar);
      int k;
      switch (j % 5)
      {
      case 0:
        k = 67;
        break;
      case 1:
        k = 14;
        break;
      case 2:
        k = 39;
        break;
      case 3:
        k = 23;
        break;
      default:
        k = 67;
      }
      arrayOfChar[j] = (char)(arrayOfChar[j] ^ k);
      j++;
      bool = true;
    }
  }
}
