/*
 * Pairs a security Provider with an optional mechanism Oid and lazily works out which mechanisms
 * it serves and which MechanismFactory implements each one. getMechanismOids asks MechRegistry and
 * caches the result. supports and getMechanismFactory build on that result. getMechanismFactory
 * keeps the factories it has loaded in a list and calls loadMechanismFactory only on a cache miss.
 * loadMechanismFactory reads a class name from a provider property, instantiates that class and
 * checks its Oid. Most checks and all caching run only when Debug.mode is 0.
 */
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
  
  /**
   * In mode 0 a null provider is turned into a GSSException. In other modes neither field is
   * assigned, so both stay null.
   */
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
    // Only mode 0 tolerates a null provider or Oid; other modes dereference both directly.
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
    // With both names present, a formatted message naming both is returned. Otherwise a fallback
    // message takes the place of whichever name is missing.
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
      // In mode 0 the first call queries the registry and stores the answer in mechanismOids, so
      // later calls return the cached array. With no Oid the full list is kept. With an Oid, a
      // one-element array is kept if the provider lists it, and a GSSException is thrown if it
      // does not.
      if (current == null) {
        Oid[] oids = MechRegistry.getMechanisms(provider);
        if (oids == null) {
        	ErrorMessages.throwGSSException(2, 0, decodeString(""), new String[] {});
        }
        if (oid == null) {
          mechanismOids = oids;
          return mechanismOids;
        }
        if (oid.containedIn(oids)) {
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

  boolean supports(Oid mechOid) throws GSSException
  {
    // Membership is tested against the cached list, so the first call may query MechRegistry or
    // throw.
    return mechOid.containedIn(getMechanismOids());
  }
  
  MechanismFactory getMechanismFactory(Oid mechOid) throws GSSException
  {
    int mode = Debug.mode;
    MechanismFactory factory = null;

    if (mode == 0) {
      if (!supports(mechOid)) {
        ProviderMechanism.debug.out(8,
            decodeString("") + provider + 
            decodeString("") + 
            mechOid);
        return null;
      }
    }

    Oid[] oids = getMechanismOids();
    if (mode == 0) {
      if (oids != null) {
        // The list is created on first use, sized to the number of supported mechanisms.
        if (factories == null) {
          factories = new ArrayList(oids.length);
          ProviderMechanism.debug.out(8,
              decodeString("") + 
              oids.length + 
              decodeString("") + 
              provider);
        }

        // reuse an already loaded factory for this mechanism
        Iterator iterator = factories.iterator();
        while (iterator.hasNext())
        {
          factory = (MechanismFactory)iterator.next();
          // This linear search matches on the factory's own reported Oid. That works because
          // loadMechanismFactory refuses any factory whose Oid differs from the one requested.
          if (factory != null && factory.getMechanismOid().equals(mechOid)) {
            return factory;
          }
        }

        ProviderMechanism.debug.out(8, decodeString(""));

        factory = loadMechanismFactory(provider, mechOid);
        if (factory != null) {
          ProviderMechanism.debug.out(8, decodeString(""));
          // Only non-null factories are stored, so a failed load is tried again on the next call.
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
      Provider provider, Oid mechOid)
        throws GSSException {	
    int mode = Debug.mode;
    // The provider property named by a decoded prefix followed by the Oid's string form gives the
    // factory class name.
    String className = getMechanismClassName(provider, mechOid);

    if (mode == 0) {
      if (className == null) {
        ErrorMessages.throwGSSException(2, 0, decodeString(""),
            new String[] {}); 	
      }
      ProviderMechanism.debug.out(8, 
          decodeString("") + 
          provider + 
          decodeString("") + className);
    }
    try {
      ClassLoader loader = provider.getClass().getClassLoader();
      Class factoryClass;
      if (mode == 0) {
        // A null class loader means the provider was loaded by the bootstrap loader, so
        // Class.forName is used instead.
        if (loader == null) {
          factoryClass = Class.forName(className);
        }
        else
        {
          factoryClass = loader.loadClass(className);
        }
      }
      else {
        factoryClass = loader.loadClass(className);
      }
      // newInstance needs an accessible no-argument constructor. A class that does not implement
      // MechanismFactory fails at the cast and is caught below.
      MechanismFactory factory = (MechanismFactory)factoryClass.newInstance();
      Oid factoryOid = factory.getMechanismOid();
      if (mode == 0) {
        // Requiring the factory's Oid to equal the requested one keeps the cache lookup in
        // getMechanismFactory consistent.
        if (!(factoryOid.equals(mechOid)))
        {
          ErrorMessages.throwGSSException(2, 0, decodeString(""),
              new String[] {});
        }
        ProviderMechanism.debug.out(8, decodeString("") + provider);
      }
      return factory;
    }
    catch (ClassNotFoundException e)
    {
      // Each reflection failure is turned into a GSSException through ErrorMessages, each with its
      // own message key.
      ErrorMessages.throwGSSException(2, 0,
          decodeString(""), new String[] {}); }
    catch (SecurityException e) {
      ErrorMessages.throwGSSException(2, 0, 
          decodeString(""), new String[] {}); }
    catch (IllegalAccessException e) {
      ErrorMessages.throwGSSException(2, 0, 
          decodeString(""), 
          new String[] {}); }
    catch (InstantiationException e) {
      ErrorMessages.throwGSSException(2, 0, 
          decodeString(""),
          new String[] {}); }
    catch (ClassCastException e) {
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
