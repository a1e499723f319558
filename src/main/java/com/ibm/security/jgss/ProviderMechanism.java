package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.ErrorMessages;
import com.ibm.security.jgss.i18n.Messages;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.Provider;
import java.util.ArrayList;
import java.util.Iterator;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

final class ProviderMechanism {
  private Provider provider = null;
  
  private Oid oid = null;
  
  private Oid[] mechanismOids = null;

  private ArrayList factories = null;

  private static Debug debug = new Debug();
  
  ProviderMechanism(Provider p, Oid o) throws GSSException {
    if (Debug.mode == 0){
      if (p == null) {
      	ErrorMessages.throwGSSException(2, 0, decodeString(""));
      }
      provider = p;
      oid = o;
    }
  }
  
  public String toString() {
    int mode = Debug.mode;
    Messages i18n = Messages.getInstance();
    String pName = null;
    String oName = null;
    if (mode == 0){
      if (provider != null)
      	pName = provider.getName();
    }
    else
    	pName = provider.getName();
    if (mode == 0){
      if (oid != null)
      	oName = oid.toString(); 
    } else {
    	oName = oid.toString();
    }
    String msg = pName;
    if (mode == 0){
      if (pName != null && oName != null)
      	return i18n.getMessage(decodeString(""), new String[] { pName, oName });
      msg = i18n.getMessage(decodeString(""));
    }
    if (mode != 0)
      return pName;
    if (pName == null)
      pName = msg;
    if (oName == null)
      oName = msg; 
    return i18n.getMessage(decodeString(""), new String [] { pName, oName });
  }

  Oid[] getMechanismOids() throws GSSException {
    int mode = Debug.mode;
    Oid[] current = mechanismOids;
    if (mode == 0){
      if (current == null) {
        Oid[] arrayOfOid = MechRegistry.getMechanisms(provider);
        if (arrayOfOid == null) {
        	ErrorMessages.throwGSSException(2, 0, decodeString(""), new String[] {});
        }
        if (oid == null) {
          mechanismOids = arrayOfOid;
          return mechanismOids;
        }
        if (oid.containedIn(arrayOfOid)) {
          mechanismOids = new Oid[] {oid};
        }
        else
        {
          ErrorMessages.throwGSSException(2, 0, decodeString(""), new String[] {});
        }
        return mechanismOids;
      }
    }
    return current;
  }

  Provider getProvider()
  {
    return provider;
  }
  
  Oid getOid()
  {
    return oid;
  }

  boolean supports(Oid paramOid) throws GSSException
  {
    return paramOid.containedIn(getMechanismOids());
  }
  
  MechanismFactory getMechanismFactory(Oid paramOid) throws GSSException
  {
    int mode = Debug.mode;
    MechanismFactory factory = null;

    if (mode == 0) {
      if (!supports(paramOid)) {
        ProviderMechanism.debug.out(8,
            decodeString("") + provider + 
            decodeString("") + 
            paramOid);
        return null;
      }
    }

    Oid[] arrayOfOid = getMechanismOids();
    if (mode == 0) {
      if (arrayOfOid != null) {
        if (factories == null) {
          factories = new ArrayList(arrayOfOid.length);
          ProviderMechanism.debug.out(8,
              decodeString("") + 
              arrayOfOid.length + 
              decodeString("") + 
              provider);
        }

        // reuse an already loaded factory for this mechanism
        Iterator iterator = factories.iterator();
        while (iterator.hasNext())
        {
          factory = (MechanismFactory)iterator.next();
          if (factory != null && factory.getMechanismOid().equals(paramOid)) {
            return factory;
          }
        }

        ProviderMechanism.debug.out(8, decodeString(""));

        factory = loadMechanismFactory(provider, paramOid);
        if (factory != null) {
          ProviderMechanism.debug.out(8, decodeString(""));
          factories.add(factory);
          return factory;
        }

        ProviderMechanism.debug.out(8, decodeString(""));
        return factory;
      }
      ProviderMechanism.debug.out(8, decodeString(""));
    }
    return null;
  }

  static MechanismFactory loadMechanismFactory(
      Provider paramProvider, Oid paramOid)
        throws GSSException {	
    int mode = Debug.mode;
    String str = getMechanismClassName(paramProvider, paramOid);

    if (mode == 0) {
      if (str == null) {
        ErrorMessages.throwGSSException(2, 0, decodeString(""),
            new String[] {}); 	
      }
      ProviderMechanism.debug.out(8, 
          decodeString("") + 
          paramProvider + 
          decodeString("") + str);
    }
    try {
      ClassLoader localClassLoader = paramProvider.getClass().getClassLoader();
      Class localClass;
      if (mode == 0) {
        if (localClassLoader == null) {
          localClass = Class.forName(str);
        }
        else
        {
          localClass = localClassLoader.loadClass(str);
        }
      }
      else {
        localClass = localClassLoader.loadClass(str);
      }
      MechanismFactory localFactory = (MechanismFactory)localClass.newInstance();
      Oid localOid = localFactory.getMechanismOid();
      if (mode == 0) {
        if (!(localOid.equals(paramOid)))
        {
          ErrorMessages.throwGSSException(2, 0, decodeString(""),
              new String[] {});
        }
        ProviderMechanism.debug.out(8, decodeString("") + paramProvider);
      }
      return localFactory;
    }
    catch (ClassNotFoundException localClassNotFoundException)
    {
      ErrorMessages.throwGSSException(2, 0,
          decodeString(""), new String[] {}); }
    catch (SecurityException localSecurityException) {
      ErrorMessages.throwGSSException(2, 0, 
          decodeString(""), new String[] {}); }
    catch (IllegalAccessException localIllegalAccessException) {
      ErrorMessages.throwGSSException(2, 0, 
          decodeString(""), 
          new String[] {}); }
    catch (InstantiationException localInstantiationException) {
      ErrorMessages.throwGSSException(2, 0, 
          decodeString(""),
          new String[] {}); }
    catch (ClassCastException localClassCastException) {
      ErrorMessages.throwGSSException(2, 0, 
          decodeString(""), new String[] {}); }
    return null;
  }

  static String getMechanismClassName(Provider provider, Oid oid){
  	return provider.getProperty(decodeString("") + oid);
  }
  
  // XOR-decodes an obfuscated string literal
  private static String decodeString(String paramStr) 
  {
  	char[] chars = paramStr.toCharArray();
  	int j = chars.length;
  	int i = 0;
  	int r;
  	while (i < j) {
  		switch (i%5) {
  		case 0: r=072; break;
  		case 1: r=0132; break;
  		case 2: r=072; break;
  		case 3: r=052; break;
  		default: r=070;
  		}
  		chars[i] = (char)(chars[i] ^ r);
  		i += 1;
  	}
  	return new String(chars);
  }  
}
