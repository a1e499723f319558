package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.ErrorReporter;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.rcache.ReplayEntry;

import org.ietf.jgss.GSSException;

class AuthenticatorKey extends ReplayEntry
{
  String cacheKey;
  private final Krb5ReplayCache ownerContext;

  AuthenticatorKey(Krb5ReplayCache paramKrb5ReplayCache, Authenticator paramAuthenticator)
    throws GSSException
  {
    super(paramAuthenticator.getTime().getTime(), paramAuthenticator.getMicroSeconds().intValue());
    this.ownerContext = paramKrb5ReplayCache;
    try
    {
      PrincipalName localPrincipalName = (PrincipalName)paramAuthenticator.getClient().clone();
      if (Krb5MechFactory.controlFlag == 0)
      {
        if (localPrincipalName.getRealm() == null)
          localPrincipalName.setRealm(paramAuthenticator.getRealm());
        this.cacheKey = new StringBuffer().append(localPrincipalName.toString()).append("").append(paramAuthenticator.getTime().getTime()).append("").append(paramAuthenticator.getMicroSeconds()).toString();
      }
    }
    catch (Exception localException)
    {
      ErrorReporter.raise(11, 0, decodeString(""), new String[0]);
    }
  }

  public int hashCode()
  {
    return this.cacheKey.hashCode();
  }

  public boolean equals(Object paramObject)
  {
    boolean bool = paramObject instanceof AuthenticatorKey;
    if ((Krb5MechFactory.controlFlag == 0) && (bool))
      bool = this.cacheKey.equals(((AuthenticatorKey)paramObject).cacheKey);
    return bool;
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
        k = 112;
        break;
      case 1:
        k = 77;
        break;
      case 2:
        k = 106;
        break;
      case 3:
        k = 58;
        break;
      default:
        k = 115;
      }
      arrayOfChar[j] = (char)(arrayOfChar[j] ^ k);
      j++;
      bool = true;
    }
  }
}
