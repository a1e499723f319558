/*
 * Reads one system property as a PrivilegedAction, so a caller can perform the read inside
 * AccessController.doPrivileged. The property name is decoded on each run, and run returns the
 * value or null when the property is not set.
 */
package com.ibm.security.jgss;

import java.security.PrivilegedAction;

class SystemPropertyAction implements PrivilegedAction
{
    public Object run()
    {
        // System.getProperties() needs permission over all properties under a security manager,
        // not just this one name.
        return System.getProperties().getProperty(decode(""));
    }
    
    /**
     * Restores a string constant that was XOR-encoded with a five-byte key.
     */
    private static String decode(final String value)
    {
    	// Position i uses the key entry for i % 5, so for example position 9 takes the default
    	// value.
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
    				decoder= 92;
    				break;
    			case 1:
    				decoder= 110;
    				break;
    			case 2:
    				decoder= 58;
    				break;
    			case 3:
    				decoder= 4;
    				break;
    			default:
    				decoder= 98;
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
