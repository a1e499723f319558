package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

import java.util.EmptyStackException;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

public class RealmMapper 
{
    private static boolean debug = Boolean
            .getBoolean(decodeString(""));
    
    // Public methods ----------------------------------------------------
    /**
     * Returns the realms for the two given names: the name itself when both
     * are equal, else the chain found in the configuration, else a chain
     * built from the components of both names.
     *
     * @exception KrbException if either name is null.
     */
    public static String[] getRealms(
                               String serviceName,
                               String uriHost) 
          throws KrbException
    {
    	 String[] realms = matchRealm(serviceName, uriHost);
         if ((realms != null) && (realms.length != 0))
             return realms;
         realms = lookupRealmsFromConfig(serviceName, uriHost);
         if ((realms != null) && (realms.length != 0))
             return realms;
         realms = buildRealmPaths(serviceName, uriHost);

         return realms;
    }

    // Private methods ---------------------------------------------------
    private static String[] matchRealm(
                              String serviceName,
                              String uriHost) 
          throws KrbException {
    	if((serviceName == null) || (uriHost == null)){
    		throw new KrbException(400);
    	}
    	if(debug){
    		System.out.println(decodeString("") + serviceName + decodeString("") + uriHost + "");
    	}
    	
    	//equal names match directly
    	if(serviceName.equals(uriHost)){
    		String[] realms = new String[1];
    		realms[0] = new String(serviceName);
	    	if(debug){
	    		System.out.println(decodeString("") + realms[0]);
	    	}

    		return realms;
    	}
    	//No match so return null
    	return null;
    }

    private static String[] lookupRealmsFromConfig(
                               String serviceName,
                               String uriHost) 
          throws KrbException
    {
        Config config = null;
        try {
            config = Config.getInstance();
        }
        catch (Exception e) {
            return null;
        }

        String realm = config.getDefault(uriHost, serviceName);
        if (realm == null) {
            if (debug) {
                System.out.println(decodeString(""));
            }
            return null;
        }
        String path = null;
        int    index = 0;
        int    nloops = 0;
        Stack   stack = new Stack();
        Vector realms = new Vector(8, 8);
        realms.add(serviceName);
        if (debug) {
            path = uriHost;
        }
        do {
            if (debug) {
                nloops++;
                System.out.println(decodeString("") + nloops + decodeString("") + path);
            }
            if ((realm == null) || (realm.equals(""))) {
                if (debug) {
                    System.out.println(decodeString("") + nloops + decodeString(""));
                }
            }
            else {
                if (debug) {
                    System.out.println(decodeString("") + nloops + decodeString("") + realm + "");
                }
                StringTokenizer st = new StringTokenizer(realm, " ");
                for (;st.hasMoreTokens();) {
                    String hset = st.nextToken();
                    if (!hset.equals("")) {
                        if (!stack.contains(hset)) {
                            stack.push(hset);
                            if (debug) {
                                System.out.println(decodeString("") + nloops + decodeString("") + hset);
                            }
                        }
                        else {
                            if (debug) {
                                System.out.println(decodeString("") + nloops + decodeString("") + hset + "");
                            }
                        }
                    }
                    else {
                        if (debug) {
                            System.out.println(decodeString("") + nloops + decodeString("") + hset + "");
                        }
                    }
                }
            }

            try {
                realm = (String)stack.pop();
            }
            catch (EmptyStackException ese) {
                realm = null;
            }

            if (realm != null) {
                realms.add(realm);
                if (debug) {
                    System.out.println(decodeString("") + nloops + decodeString("") + realm);
                }
            }
            else {
                break;
            }

            path = realm;
            realm = config.getDefault(realm, serviceName);
        }
        while (true);

        String realmsarray[] = new String[realms.size()];
        try {
            realmsarray = (String[])(String[])realms.toArray(realmsarray);
        }
        catch (ArrayStoreException ase) {
            realmsarray = null;
        }

        if (debug) {
            if (realmsarray != null) {
                for (index = 0; index < realmsarray.length; ++index) {
                    System.out.println(decodeString("") + index + decodeString("") + realmsarray[index]);
                }
            }
        }
        return realmsarray;
    }

    private static String[] buildRealmPaths(
                               String serviceName,
                               String uriHost) 
          throws KrbException
    {
        int  hostlength = 0;
        int 	index = 0;
        String[] path = null;
        StringTokenizer tokenizer = new StringTokenizer(serviceName, "");
        path = new String[tokenizer.countTokens()];
        String[] hostpath = null;
        while (tokenizer.hasMoreTokens()) {
            path[index++] = tokenizer.nextToken();
        }

        if (debug) {
            System.out.println(decodeString("") + index + decodeString("") );
            for (int i = 0; i < index; i++) {
                System.out.println(decodeString("") + i + decodeString("") + path[i]);
            }
        }

        tokenizer = new StringTokenizer(uriHost, "");
        hostlength = tokenizer.countTokens();
        hostpath = new String[hostlength];
        int hostindex = 0;

        while (tokenizer.hasMoreTokens()) {
            hostpath[hostindex++] = tokenizer.nextToken();
        }

        if (debug) {
            System.out.println(decodeString("") + hostindex + decodeString("") );
            for (int i = 0; i < hostindex; i++) {
                System.out.println(decodeString("") + i + decodeString("") + hostpath[i]);
           }
        }

        // count the trailing components both names share
        int common = 0;
        hostindex--;
        index--;
        while (hostindex >= 0 && index >= 0 && hostpath[hostindex].equals(path[index])) {
            common++;
            hostindex--;
            index--;
        }

        int servicePrefix = -1;
        int hostPrefix = -1;
        int rpathlen = 0;
        if (common <= 0) {
            rpathlen++;
        }
        else {
            hostPrefix = hostindex + 1;
            servicePrefix = index + 1;
            rpathlen = hostPrefix + servicePrefix;
        }
        if (debug) {
            if (common > 0) {
                System.out.println(decodeString("") + common + decodeString("") + (common > 1 ? "" : " "));
                System.out.println(decodeString("") + servicePrefix + "");
                System.out.println(decodeString("") + hostPrefix + "");
                String host =  getDomainSuffix(serviceName, servicePrefix);

                System.out.println(decodeString("")+ host);

                String domain = getDomainSuffix(uriHost, hostPrefix);

                System.out.println(decodeString("")+ domain);
            }
            else {
                System.out.println(decodeString(""));
            }
        }
        if (debug) {
            System.out.println(decodeString("") + rpathlen);
        }
        String rpath[]  = new String[rpathlen];
        rpath[0] = new String(serviceName);
        if (debug) {
            System.out.println(decodeString("") + rpath[0]);
        }
        String domain = null;
        int kindex = 1;
        // suffixes of the service name
        for (int i = 0; (kindex < rpathlen) && (i < servicePrefix); i++) {
            domain = getDomainSuffix(serviceName, i + 1);
            rpath[kindex++] = new String(domain);
            if (debug) {
                System.out.println(decodeString("") + (kindex - 1) + decodeString("") + rpath[kindex - 1]);
            }
        }
        // then suffixes of the host name, from the shortest prefix cut back
        for (int i = hostPrefix; (kindex < rpathlen) && (i - 1 > 0); i--) {
            domain = getDomainSuffix(uriHost, i - 1);
            rpath[kindex++] = new String(domain);
            if (debug) {
                System.out.println(decodeString("") + (kindex - 1) + decodeString("") + rpath[kindex - 1]);
            }
        }

        return rpath;
    }

    // returns the part of domain after its first domainpos dots
    private static String getDomainSuffix(
                               String domain,
                               int    domainpos)
    {
        int  next = 0;
        int  pos  = 0;
        int  end = domain.length();
	     while ((next < end) && (pos != domainpos)) {
	         if (domain.charAt(next++) == '.')
	             pos++;
	     }
	     return domain.substring(next);
    }

private static String decodeString(final String str) {
        char[] cipher = str.toCharArray();
        int length = cipher.length;
        int index = 0;
        
        boolean hasNext = true;
        
        while (true) {
            if (hasNext) {
                if (index >= length) {
                    return new String(cipher);
                }
            }
            
            char currentChar = cipher[index];
            char decodingKey;
            
            switch (index % 5) {
                case 0:
                    decodingKey = '\022';
                    break;
                    
                case 1:
                    decodingKey = '[';
                    break;
                    
                case 2:
                    decodingKey = '\022';
                    break;
                    
                case 3:
                    decodingKey = '2';
                    break;
                    
                default:
                    decodingKey = 'w';
            }
            
            currentChar = (char) (currentChar ^ decodingKey);
            cipher[index] = currentChar;
            
            index++;
            hasNext = true;
        }
    }
}
