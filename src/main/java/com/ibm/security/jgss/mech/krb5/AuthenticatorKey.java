/*
 * Turns a Kerberos authenticator into a replay-cache entry whose identity is a string built from
 * the client principal, the authenticator time and its microseconds. The constructor passes the
 * time and microseconds to ReplayEntry and builds cacheKey from a clone of the client. hashCode
 * and equals both rely on that key, so two authenticators from the same client at the same instant
 * compare equal.
 */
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

  /**
   * A failure while reading the client or building the key, such as a null client, is caught and
   * reported through ErrorReporter with code 11.
   */
  AuthenticatorKey(Krb5ReplayCache cache, Authenticator authenticator)
    throws GSSException
  {
    super(authenticator.getTime().getTime(), authenticator.getMicroSeconds().intValue());
    this.ownerContext = cache;
    try
    {
      PrincipalName client = (PrincipalName)authenticator.getClient().clone();
      if (Krb5MechFactory.controlFlag == 0)
      {
        // A client without a realm takes the authenticator's realm, so the key for one client is
        // the same whether or not the realm was set on the principal.
        if (client.getRealm() == null)
          client.setRealm(authenticator.getRealm());
        this.cacheKey = new StringBuffer().append(client.toString()).append("").append(authenticator.getTime().getTime()).append("").append(authenticator.getMicroSeconds()).toString();
      }
    }
    catch (Exception e)
    {
      ErrorReporter.raise(11, 0, decodeString(""), new String[0]);
    }
  }

  public int hashCode()
  {
    // Hashes only cacheKey, the same field equals compares, so equal entries fall into the same
    // bucket.
    return this.cacheKey.hashCode();
  }

  public boolean equals(Object other)
  {
    // Any object that is not an AuthenticatorKey, null included, fails instanceof and so is never
    // equal.
    boolean bool = other instanceof AuthenticatorKey;
    if ((Krb5MechFactory.controlFlag == 0) && (bool))
      bool = this.cacheKey.equals(((AuthenticatorKey)other).cacheKey);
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
      // XOR is its own inverse, so running the same key over the output again restores the input,
      // and the length never changes.
      arrayOfChar[j] = (char)(arrayOfChar[j] ^ k);
      j++;
      bool = true;
    }
  }
}
