/*
 * Finds the default client principal. It opens the cache that DefaultCacheLocator names, reads the
 * version, then the header for version 1284, and then the first principal. A principal without a
 * realm is given the requested one, and one with a different realm is dropped. If no principal
 * remains, a name from NamePropertyAction combined with the realm is used instead. Any exception
 * returns null, and a nonzero CredentialsCache.flag skips the locator and the fallback.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;

import java.io.FileInputStream;
import java.security.AccessController;

/**
 * This class reads the default client's principal name from the credential
 * cache. A principal whose realm differs from the requested realm is
 * discarded.
 */
public class DefaultPrincipal {

    public static PrincipalName getDefaultPrincipal(String realm)
	throws KrbException {
	boolean skipIO = CredentialsCache.flag != 0;
	PrincipalName client = null;
	try {
	    // The realm argument serves as the cache name only while the flag is set; otherwise the
	    // locator's name replaces it.
	    String cacheName = realm;
	    if (!skipIO) {
		if (cacheName == null) {
		    // A null realm is replaced by the configured default realm, which is used both for
		    // filling in and for comparing.
		    realm = Config.getInstance().getDefaultRealm();
		}
		cacheName = DefaultCacheLocator.getDefaultCacheName();
	    }
	    if (cacheName != null) {
		try (CCacheInputStream cache =
		    new CCacheInputStream(new FileInputStream(cacheName))) {
		    // The version must be read first because version 1284 puts a header before the
		    // principal; try-with-resources closes the stream on every path.
		    int vers = cache.readVersion();
		    if (vers == CcacheVersions.VERSION_1284) {
			cache.readHeader();
		    }
		    client = cache.readPrincipal();
		}
		String cacheRealm = client.getRealmString();
		if (!skipIO && cacheRealm == null) {
		    client.setRealm(realm);
		} else if (!cacheRealm.equals(realm)) {
		    client = null;
		}
	    }
	    Object userName = client;
	    String debugProperty;
	    if (!skipIO && userName != null) {
		debugProperty = xorDecode("");
	    } else {
		if (!skipIO) {
		    // The fallback name is fetched inside a privileged block.
		    userName = AccessController.doPrivileged(new NamePropertyAction());
		}
		debugProperty = (String) userName;
		if (!skipIO) {
		    if (debugProperty != null) {
			client =
			    new PrincipalName(debugProperty + "" + realm);
		    }
		    debugProperty = xorDecode("");
		}
	    }
	    // Tracing depends on a boolean system property whose name comes from xorDecode.
	    if (Boolean.getBoolean(debugProperty)) {
		System.out.println(xorDecode("") + client);
	    }
	} catch (Exception e) {
	    // Any failure, including an unreadable cache, results in null.
	    client = null;
	}
	return client;
    }
    
    /**
     * Uses the same five-step XOR cycle as CCacheInputStream.xorDecode, but with different
     * constants.
     */
    private static String xorDecode(String k) {
         	char[] x = k.toCharArray();
         	for (int i = 0; i < x.length; i++) {
         	    switch (i % 5) {
         	      case 0: x[i]^=60; break;
         	      case 1: x[i]^=119; break;
         	      case 2: x[i]^=2; break;
         	      case 3: x[i]^=43; break;
         	      default: x[i]^=108;
         	    }
         	}
         	return new String(x);
    }
}
