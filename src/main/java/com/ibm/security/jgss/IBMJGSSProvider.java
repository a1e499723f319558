/*
 * Defines a java.security.Provider that registers one property keyed on the mechanism OID in
 * GSSManagerImpl.MECH_TYPE_KRB5. The constructor passes a name, version 1.01 and an info string to
 * Provider. It then runs a ProviderRegistrar inside AccessController.doPrivileged to add the
 * entry, and finally logs at debug level 8.
 */
package com.ibm.security.jgss;

import java.security.AccessController;
import java.security.Provider;

import org.ietf.jgss.Oid;

public final class IBMJGSSProvider extends Provider
{
    private static final double version= 1.01;
    private static final String info= "";
    
    private static final String className= "";
    
    private static final String krb5FactoryClassName= "";
    
    static final String getClassName()
    { 
        // The name is decoded again on every call; nothing is cached.
        return decode(""); 
    }
    
    static final Oid getKrb5Oid()
    { 
        return GSSManagerImpl.MECH_TYPE_KRB5; 
    }

    public String getInfo()
    { 
        // Overrides Provider.getInfo with a value decoded on each call instead of the one stored
        // by the superclass constructor.
        return decode(""); 
    }
    
    public IBMJGSSProvider()
    {
        super(decode(""), version, decode(""));
        // Provider.put checks a security permission when a security manager is installed, and
        // doPrivileged limits that check to this code's own permissions rather than those of its
        // callers.
        AccessController.doPrivileged(new ProviderRegistrar(this));
        new Debug().out(8, decode(""));
    }

    /**
     * Restores a string constant that was XOR-encoded with a five-byte key.
     */
    private static String decode(final String value)
    {
    	// Position i is XORed with the key entry for i % 5, so position 6 uses the case 1 value;
    	// the loop edits the char array in place.
    	final char[] valueCharArray= value.toCharArray();
    	final int arrayLength= valueCharArray.length;
    	boolean proceed= (arrayLength > -1);
    	int i= 0;
    	while (true)
    	{
    		if (proceed)
    		{
    			if (i >= arrayLength)
    			{
    				return new String(valueCharArray);
    			}
    			proceed= false;
    			continue;
    		}
    		int index= i;
    		for (;;)
    		{
    			char base= valueCharArray[index];
    			char decoder;
    			switch (i % 5)
    			{
    			case 0:
    				decoder= 118;
    				break;
    			case 1:
    				decoder= 92;
    				break;
    			case 2:
    				decoder= 110;
    				break;
    			case 3:
    				decoder= 6;
    				break;
    			default:
    				decoder= 17;
    			}
    			valueCharArray[index]= (char) (base ^ decoder);
    			i++;
    			if (proceed= (arrayLength != 0))
    			{
    				break;
    			}
    			index= arrayLength;
    		}
    	}
    }
}
