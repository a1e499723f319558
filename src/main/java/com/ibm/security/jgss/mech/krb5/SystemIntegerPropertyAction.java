/*
 * PrivilegedAction that reads one integer system property through Integer.getInteger, so callers
 * can run it via AccessController.doPrivileged.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;

class SystemIntegerPropertyAction
  implements PrivilegedAction
{
  public Object run()
  {
    // Integer.getInteger returns null when the property is unset or does not parse as an integer,
    // so callers must handle a null result.
    return Integer.getInteger(decodeString(""));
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
        k = 65;
        break;
      case 1:
        k = 104;
        break;
      case 2:
        k = 27;
        break;
      case 3:
        k = 84;
        break;
      default:
        k = 38;
      }
      arrayOfChar[j] = (char)(arrayOfChar[j] ^ k);
      j++;
      bool = true;
    }
  }
}
