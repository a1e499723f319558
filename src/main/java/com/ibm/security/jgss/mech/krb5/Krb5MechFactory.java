/*
 * Serves the GSS manager as the Kerberos 5 mechanism: it reports the mechanism OID and name types,
 * parses names into Krb5GssName elements, and builds credential and context elements.
 * getCredentialElement converts a name from another mechanism into a Krb5GssName and builds the
 * credential. When subject-credentials-only mode is on and a SecurityManager is installed, it then
 * checks a ServicePermission chosen by the usage. The getMechanismContext variants reject peers
 * and credentials that are not this mechanism's own types before creating a Krb5Context.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.i18n.ErrorReporter;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.Provider;

import javax.security.auth.kerberos.ServicePermission;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

public final class Krb5MechFactory
  implements MechanismFactory
{
  private static final Oid krb5Oid = GSSManagerImpl.MECH_TYPE_KRB5;
  // flag checked throughout this package; zero selects the regular paths
  public static int controlFlag;

  static Provider defaultProvider()
  {
    return null;
  }

  static Oid getKrb5Oid()
  {
    return krb5Oid;
  }

  public Oid getMechanismOid()
  {
    return getKrb5Oid();
  }

  /**
   * No provider is reported; this and defaultProvider both return null.
   */
  public Provider getProvider()
  {
    return null;
  }

  public Oid[] getNameTypes()
  {
    return Krb5GssName.getNameTypes();
  }

  public GSSCredentialSpi getCredentialElement(GSSNameSpi name, int initLifetime, int acceptLifetime, int usage)
    throws GSSException
  {
    // The shared flag is read once, so every check in this call takes the same branch.
    int i = controlFlag;
    // A name from another mechanism is re-parsed from its string form and name type, because
    // Krb5CredentialImpl takes a Krb5GssName; a null name is passed on unchanged.
    if ((i == 0) && (name != null) && (!(name instanceof Krb5GssName)))
      name = getNameElement(name.toString(), name.getStringNameType());
    Krb5CredentialImpl cred = new Krb5CredentialImpl((Krb5GssName)name, initLifetime, acceptLifetime, usage);
    // A null manager means subject-credentials-only mode is off or no SecurityManager is
    // installed, and the credential is returned with no permission check.
    SecurityManager sm = getSecurityManagerIfRequired();
    if (sm == null)
      return cred;
    Krb5GssName credName = (Krb5GssName)cred.getName();
    if (i == 0)
    {
      // Usage 1 checks only the realm-based permission and usage 2 only the name permission. Any
      // other value, such as 0, runs checkInitPermission and then leaves the switch to also run
      // checkNamePermission.
      switch (usage)
      {
      case 1:
        checkInitPermission(sm, credName, (Krb5GssName)name);
        return cred;
      case 2:
        checkNamePermission(sm, credName, (Krb5GssName)name);
        return cred;
      default:
        checkInitPermission(sm, credName, (Krb5GssName)name);
      }
    }
    checkNamePermission(sm, credName, (Krb5GssName)name);
    return cred;
  }

  public GSSNameSpi getNameElement(String name, Oid nameType)
    throws GSSException
  {
    return new Krb5GssName(name, nameType);
  }

  public GSSNameSpi getNameElement(byte[] name, Oid nameType)
    throws GSSException
  {
    return new Krb5GssName(name, nameType);
  }

  public GSSContextSpi getMechanismContext(GSSNameSpi peer, GSSCredentialSpi cred, int lifetime)
    throws GSSException
  {
    int i = controlFlag;
    // A null peer is rejected with code 3 before its type is tested.
    if ((i == 0) && (peer == null))
      ErrorReporter.raise(3, 0, decodeString(""));
    int j = (peer instanceof Krb5GssName) ? 1 : 0;
    if (i == 0)
    {
      if (j == 0)
        ErrorReporter.raise(3, 0, decodeString(""));
    }
    else
      ErrorReporter.raise(j, 0, decodeString(""));
    // A null credential is allowed and handed to Krb5Context as is; a non-null one must be a
    // Krb5CredentialImpl, otherwise code 13 is raised.
    if ((i != 0) || (cred != null))
    {
      int k = (cred instanceof Krb5CredentialImpl) ? 1 : 0;
      if (i == 0)
      {
        if (k == 0)
          ErrorReporter.raise(13, 0, decodeString(""));
      }
      else
        ErrorReporter.raise(k, 0, decodeString(""));
    }
    return new Krb5Context((Krb5GssName)peer, (Krb5CredentialImpl)cred, lifetime);
  }

  public GSSContextSpi getMechanismContext(GSSCredentialSpi cred)
    throws GSSException
  {
    int i = controlFlag;
    // Same credential rule as the initiator overload: null passes, and any other type than
    // Krb5CredentialImpl raises code 13.
    if ((i != 0) || (cred != null))
    {
      int j = (cred instanceof Krb5CredentialImpl) ? 1 : 0;
      if (i == 0)
      {
        if (j == 0)
          ErrorReporter.raise(13, 0, decodeString(""));
      }
      else
        ErrorReporter.raise(j, 0, decodeString(""));
    }
    return new Krb5Context((Krb5CredentialImpl)cred);
  }

  public GSSContextSpi getMechanismContext(byte[] exportedContext)
    throws GSSException
  {
    // Parsing and validating the exported bytes is left entirely to the Krb5Context constructor.
    return new Krb5Context(exportedContext);
  }

  static SecurityManager getSecurityManagerIfRequired()
  {
    if (GSSManagerImpl.useSubjectCredsOnly())
      return System.getSecurityManager();
    return null;
  }

  private void checkInitPermission(SecurityManager sm, Krb5GssName credName, Krb5GssName name)
  {
    // The permission target is built from the credential's realm, written twice, and not from the
    // client principal, so this check depends only on the realm.
    String realm = credName.getRealm();
    String servicePrincipal = new StringBuffer(decodeString("")).append(realm).append("").append(realm).toString();
    ServicePermission permission = new ServicePermission(servicePrincipal, decodeString(""));
    sm.checkPermission(permission);
  }

  private void checkNamePermission(SecurityManager sm, Krb5GssName credName, Krb5GssName name)
  {
    // The target here is the credential's full principal name.
    ServicePermission permission = new ServicePermission(credName.toString(), decodeString(""));
    try
    {
      sm.checkPermission(permission);
    }
    catch (SecurityException e)
    {
      // The SecurityException is rethrown in both cases; only when no name was requested is a
      // message logged first.
      if (name != null)
        throw e;
      ErrorReporter.log(decodeString(""));
      throw e;
    }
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
        k = 88;
        break;
      case 2:
        k = 51;
        break;
      case 3:
        k = 111;
        break;
      default:
        k = 53;
      }
      arrayOfChar[j] = (char)(arrayOfChar[j] ^ k);
      j++;
      bool = true;
    }
  }
}
