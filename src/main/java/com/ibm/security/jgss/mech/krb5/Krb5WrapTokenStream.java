/*
 * Reads an incoming wrap token from an InputStream instead of a byte slice. The constructor stores
 * only the stream, and decode reads the token bytes from it and hands them to the inherited
 * parseToken. The unseal and checksum rules are therefore the same as for buffer input.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.ErrorReporter;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Krb5WrapTokenStream extends Krb5WrapToken
{
  private InputStream stream;

  protected Krb5WrapTokenStream(int tokenType, InputStream in, MessageProp prop, int seqNumber, boolean initiator, EncryptionKey key, SignSealAlgorithm suite)
    throws GSSException
  {
    super(tokenType, prop, seqNumber, initiator, key, suite);
    int i = Krb5MechFactory.controlFlag;
    if (i == 0)
    {
      // A null stream is reported with code 11 and leaves stream unset.
      if (in == null)
      {
        ErrorReporter.raise(11, 0, decodeString3(""));
        return;
      }
      this.stream = in;
      return;
    }
    ErrorReporter.raise(11, 0, decodeString3(""));
  }

  DesKeys decode()
    throws GSSException
  {
    if ((Krb5MechFactory.controlFlag == 0) && (this.tokenType != 2))
      ErrorReporter.raise(11, 0, decodeString3(""), new Integer[0]);
    // The stream is read only here, not in the constructor, so it must stay open until decode is
    // called.
    return parseToken(DesKeys.readTokenBytes(this.stream));
  }

  // XOR-decodes a string with a five-value key
  private static String decodeString3(String paramString)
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
        k = 120;
        break;
      case 1:
        k = 125;
        break;
      case 2:
        k = 102;
        break;
      case 3:
        k = 108;
        break;
      default:
        k = 29;
      }
      arrayOfChar[j] = (char)(arrayOfChar[j] ^ k);
      j++;
      bool = true;
    }
  }
}
