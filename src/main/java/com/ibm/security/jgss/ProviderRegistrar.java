/*
 * Performs the provider's single registration step as a PrivilegedAction, so IBMJGSSProvider can
 * run it through AccessController.doPrivileged. The run method adds one entry whose key is a
 * decoded prefix followed by the string form of GSSManagerImpl.MECH_TYPE_KRB5.
 */
package com.ibm.security.jgss;

import java.security.PrivilegedAction;

class ProviderRegistrar implements PrivilegedAction
{
    private final IBMJGSSProvider provider;

    ProviderRegistrar(final IBMJGSSProvider provider)
    {
        this.provider= provider;
    }

    public Object run()
    {
        // The key is built by string concatenation, so it relies on Oid.toString giving the
        // dot-separated form of the mechanism.
        provider.put(decode("")
            + GSSManagerImpl.MECH_TYPE_KRB5, 
            decode(""));
        // No result is needed; doPrivileged hands this null back to the constructor, which ignores
        // it.
        return null;
    }
    
    /**
     * Restores a string constant that was XOR-encoded with a five-byte key.
     */
    private static String decode(final String value)
    {
    	// Character i is XORed with the entry for i % 5, the same five values cycling along the
    	// string.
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
    				decoder= 21;
    				break;
    			case 1:
    				decoder= 3;
    				break;
    			case 2:
    				decoder= 78;
    				break;
    			case 3:
    				decoder= 39;
    				break;
    			default:
    				decoder= 81;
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
