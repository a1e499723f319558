package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KdcErrException;
import com.ibm.security.krb5.internal.crypto.CryptoSuite;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;

/**
 * This class encapsulates a Kerberos checksum.
 * <xmp>
 *    Checksum ::= SEQUENCE {
 *       cksumtype[0] Int32,
 *       checksum[1] OCTET STRING
 *    }
 * </xmp>
 */
public class Checksum {

    private int cksumType;
    private byte[] checksum;

    /**
     * Wraps a checksum value of the given type.
     */
    public Checksum(byte[] checksum, int cksumType) {
	this.checksum = checksum;
	this.cksumType = cksumType;
    }

    /**
     * Computes the checksum of the given type over the data, through the
     * checksum suite of the type; a keyed type uses the key and the key usage.
     */
    public Checksum(int cksumType, byte[] data, EncryptionKey key, int usage)
	throws KdcErrException, KrbCryptoException {
	CryptoSuite suite = CryptoSuite.forEType(cksumType);
	if (suite.isKeyed())
	    checksum = suite.encrypt(data, data.length, key.getBytes(), usage);
	else
	    checksum = suite.checksum(data, usage);
	this.cksumType = cksumType;
    }

    public int        getType()              { return cksumType; }
    public byte[]     getBytes()             { return checksum; }
}
