/*
 * Computes the ordered list of realms a client must pass through to reach a server realm.
 * getRealms tries three strategies in turn, moving on when one returns null or an empty array: an
 * exact name match, a chain read from the Kerberos configuration, and a chain built from the
 * trailing name components the two realms share. All methods are static, and the only shared state
 * is the debug flag, which is read once when the class loads and only gates console tracing. The
 * first element of every non-empty result is the client realm.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

import java.util.EmptyStackException;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

public class RealmMapper 
{
    /**
     * True only when the system property named by the decoded string holds true (ignoring case),
     * as Boolean.getBoolean defines it; it is evaluated once at class load, so setting the
     * property later has no effect.
     */
    private static boolean debug = Boolean
            .getBoolean(decodeString(""));
    
    // Public methods ----------------------------------------------------
    /**
     * Returns the realm path from the client realm to the server realm: the
     * realm itself when both are equal, else the chain found in the
     * configuration ([capaths]), else a chain built from the components of
     * both names.
     *
     * @exception KrbException if either realm is null.
     */
    public static String[] getRealms(
                               String clientRealm,
                               String serverRealm) 
          throws KrbException
    {
    	 // matchRealm also validates the input, so a null realm throws here before the
    	 // configuration is consulted.
    	 String[] realms = matchRealm(clientRealm, serverRealm);
         if ((realms != null) && (realms.length != 0))
             return realms;
         realms = lookupRealmsFromConfig(clientRealm, serverRealm);
         if ((realms != null) && (realms.length != 0))
             return realms;
         // Last strategy; its result is returned without the emptiness check applied to the first
         // two.
         realms = buildRealmPaths(clientRealm, serverRealm);

         return realms;
    }

    // Private methods ---------------------------------------------------
    private static String[] matchRealm(
                              String clientRealm,
                              String serverRealm) 
          throws KrbException {
    	// Returns a one-element array holding the client realm when the names are equal, else null
    	// so getRealms moves on; a null name throws KrbException with code 400.
    	if((clientRealm == null) || (serverRealm == null)){
    		throw new KrbException(400);
    	}
    	if(debug){
    		System.out.println(decodeString("") + clientRealm + decodeString("") + serverRealm + "");
    	}
    	
    	//equal names match directly
    	if(clientRealm.equals(serverRealm)){
    		String[] realms = new String[1];
    		realms[0] = new String(clientRealm);
	    	if(debug){
	    		System.out.println(decodeString("") + realms[0]);
	    	}

    		return realms;
    	}
    	//No match so return null
    	return null;
    }

    /**
     * Follows chains in the configuration: the value config.getDefault returns for the server
     * realm, with the client realm as second argument, lists intermediate realms separated by
     * spaces, and each is then looked up the same way until the stack of pending names is empty.
     * Returns null if the configuration cannot be loaded or has no value for the server realm.
     */
    private static String[] lookupRealmsFromConfig(
                               String clientRealm,
                               String serverRealm) 
          throws KrbException
    {
        Config config = null;
        try {
            config = Config.getInstance();
        }
        catch (Exception e) {
            // A failure to load the configuration is swallowed so getRealms can fall back to
            // building a path.
            return null;
        }

        String realm = config.getDefault(serverRealm, clientRealm);
        if (realm == null) {
            if (debug) {
                System.out.println(decodeString(""));
            }
            return null;
        }
        String path = null;
        int    index = 0;
        int    nloops = 0;
        // stack holds intermediates still to visit; realms collects the result, starting with the
        // client realm, and this loop never adds the server realm itself.
        Stack   stack = new Stack();
        Vector realms = new Vector(8, 8);
        realms.add(clientRealm);
        if (debug) {
            path = serverRealm;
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
                // Splits the value on spaces; for the value B C, B and then C are pushed, so C is
                // popped and visited first.
                StringTokenizer st = new StringTokenizer(realm, " ");
                for (;st.hasMoreTokens();) {
                    String intermediate = st.nextToken();
                    if (!intermediate.equals("")) {
                        // A name already waiting on the stack is not pushed a second time.
                        if (!stack.contains(intermediate)) {
                            stack.push(intermediate);
                            if (debug) {
                                System.out.println(decodeString("") + nloops + decodeString("") + intermediate);
                            }
                        }
                        else {
                            if (debug) {
                                System.out.println(decodeString("") + nloops + decodeString("") + intermediate + "");
                            }
                        }
                    }
                    else {
                        if (debug) {
                            System.out.println(decodeString("") + nloops + decodeString("") + intermediate + "");
                        }
                    }
                }
            }

            // The walk ends when pop throws EmptyStackException, which is turned into a null
            // realm.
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
            // The next value is looked up for the realm just added, still with the client realm as
            // second argument, so a chain A to B to C is followed one hop per pass.
            realm = config.getDefault(realm, clientRealm);
        }
        while (true);

        String realmsarray[] = new String[realms.size()];
        // toArray fills the presized array; an ArrayStoreException turns the whole result into
        // null.
        try {
            realmsarray = (String[])realms.toArray(realmsarray);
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

    /**
     * Builds the path from name components: both realms are tokenized, the shared trailing tokens
     * are counted, and the path lists the client realm, then suffixes of the client realm, then
     * suffixes of the server realm.
     */
    private static String[] buildRealmPaths(
                               String clientRealm,
                               String serverRealm) 
          throws KrbException
    {
        int  serverLength = 0;
        int 	clientIndex = 0;
        String[] clientPath = null;
        StringTokenizer tokenizer = new StringTokenizer(clientRealm, "");
        clientPath = new String[tokenizer.countTokens()];
        String[] serverPath = null;
        while (tokenizer.hasMoreTokens()) {
            // Tokens are stored in order, so clientIndex ends equal to the token count.
            clientPath[clientIndex++] = tokenizer.nextToken();
        }

        if (debug) {
            System.out.println(decodeString("") + clientIndex + decodeString("") );
            for (int i = 0; i < clientIndex; i++) {
                System.out.println(decodeString("") + i + decodeString("") + clientPath[i]);
            }
        }

        tokenizer = new StringTokenizer(serverRealm, "");
        serverLength = tokenizer.countTokens();
        serverPath = new String[serverLength];
        int serverIndex = 0;

        while (tokenizer.hasMoreTokens()) {
            serverPath[serverIndex++] = tokenizer.nextToken();
        }

        if (debug) {
            System.out.println(decodeString("") + serverIndex + decodeString("") );
            for (int i = 0; i < serverIndex; i++) {
                System.out.println(decodeString("") + i + decodeString("") + serverPath[i]);
           }
        }

        // count the trailing components both names share
        int common = 0;
        // Both indices start at the last token and move backwards while tokens match; client
        // tokens [a, x, y] and server tokens [b, c, x, y] give common 2, clientIndex 0 and
        // serverIndex 1.
        serverIndex--;
        clientIndex--;
        while (serverIndex >= 0 && clientIndex >= 0 && serverPath[serverIndex].equals(clientPath[clientIndex])) {
            common++;
            serverIndex--;
            clientIndex--;
        }

        int clientPrefix = -1;
        int serverPrefix = -1;
        int rpathlen = 0;
        // With no shared suffix the path holds only the client realm; otherwise its length is the
        // sum of the unshared token counts, so the example above gives clientPrefix 1,
        // serverPrefix 2 and rpathlen 3.
        if (common <= 0) {
            rpathlen++;
        }
        else {
            serverPrefix = serverIndex + 1;
            clientPrefix = clientIndex + 1;
            rpathlen = serverPrefix + clientPrefix;
        }
        if (debug) {
            if (common > 0) {
                System.out.println(decodeString("") + common + decodeString("") + (common > 1 ? "" : " "));
                System.out.println(decodeString("") + clientPrefix + "");
                System.out.println(decodeString("") + serverPrefix + "");
                String client =  getDomainSuffix(clientRealm, clientPrefix);

                System.out.println(decodeString("")+ client);

                String domain = getDomainSuffix(serverRealm, serverPrefix);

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
        rpath[0] = new String(clientRealm);
        if (debug) {
            System.out.println(decodeString("") + rpath[0]);
        }
        String domain = null;
        int kindex = 1;
        // suffixes of the client realm
        for (int i = 0; (kindex < rpathlen) && (i < clientPrefix); i++) {
            domain = getDomainSuffix(clientRealm, i + 1);
            rpath[kindex++] = new String(domain);
            if (debug) {
                System.out.println(decodeString("") + (kindex - 1) + decodeString("") + rpath[kindex - 1]);
            }
        }
        // then suffixes of the server realm, from the shortest prefix cut back
        for (int i = serverPrefix; (kindex < rpathlen) && (i - 1 > 0); i--) {
            domain = getDomainSuffix(serverRealm, i - 1);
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
        // Scans characters until domainpos dots have been passed; a.b.c with 1 returns b.c, 0
        // returns the whole string, and asking for more dots than exist returns an empty string.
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
        // Returns a copy of str with each character XORed with a key chosen by its index modulo 5;
        // because XOR is its own inverse, running it twice restores the input.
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
