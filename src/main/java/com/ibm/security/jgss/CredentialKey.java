/*
 * Builds a map key for a credential element from a mechanism Oid and a usage code, so that two
 * elements with the same mechanism and usage compare equal. The identity is the string formed by
 * key(). Both equals and hashCode use that string, which keeps them consistent for hash-based
 * collections, and keyOf lets other classes in the package read it.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.ErrorMessages;
import org.ietf.jgss.Oid;

class CredentialKey
{
    /**
     * Set only by the constructor, and only when Debug.mode is 0; both this and usage feed key().
     */
    Oid                  oid;
    int                  usage;
    private final GSSCredentialImpl  credential;

    CredentialKey(GSSCredentialImpl g, Oid o, int in_usage)
    {
        // The credential is stored before the Debug.mode check, so equals can log through it even
        // when oid and usage were never assigned.
        credential= g;
        if (Debug.mode == 0)
        {
            // A null mechanism is handed to ErrorMessages.failWith before either field is
            // assigned.
            if (o == null)
            {
                ErrorMessages.failWith(decode(""));
            }

            oid= o;
            usage= in_usage;
        }
    }

    public boolean equals(Object other)
    {
        try
        {
            // A null argument passes the cast and then throws NullPointerException on
            // otherKey.key(), and a foreign type throws ClassCastException; the catch logs either
            // at level 5 and answers false.
            CredentialKey otherKey= (CredentialKey) other;
            return key().equals(otherKey.key());
        }
        catch (Exception e)
        {
            GSSCredentialImpl.getDebug(credential)
                .out(5, decode("")+e);
            return false;
        }
    }

    public int hashCode()
    {
        return key().hashCode();
    }
    
    public String toString()
    {
        try
        {
            return decode("")
                + oid + "" 
                + GSSCredentialImpl.usageToString(usage);
        }
        catch (Exception e)
        {
            // Any exception while formatting, for example from usageToString, gives null rather
            // than propagating.
            return null;
        }
    }

    private String key()
    {
        return oid.toString()
            + ""
            + usage;
    }

    static String keyOf(CredentialKey key)
    {
        return key.key();
    }
    
    /**
     * Restores a string constant that was XOR-encoded with a five-byte key.
     */
    private static String decode(final String value)
    {
    	// Each character at position i is XORed with the entry chosen by i % 5, so the key repeats
    	// every five characters and position 7 uses the case 2 value; the array is changed in
    	// place and returned as a new String.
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
    				decoder= 13;
    				break;
    			case 1:
    				decoder= 93;
    				break;
    			case 2:
    				decoder= 21;
    				break;
    			case 3:
    				decoder= 93;
    				break;
    			default:
    				decoder= 8;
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
