/*
 * Holds a Kerberos checksum as a type number plus its raw bytes. The bytes can be wrapped as
 * given, computed over data by the CryptoSuite that the type selects, or read from a DER SEQUENCE.
 * asn1Encode writes the same two tagged fields back, so a decoded checksum re-encodes to the same
 * structure.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KdcErrException;
import com.ibm.security.krb5.internal.KrbAsn1;
import com.ibm.security.krb5.internal.crypto.CryptoSuite;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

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
	CryptoSuite suite = CryptoSuite.forChecksumType(cksumType);
	// Only a keyed type dereferences key, using its bytes in encrypt; an unkeyed type never
	// touches key, so key may be null there.
	if (suite.isKeyed())
	    checksum = suite.encrypt(data, data.length, key.getBytes(), usage);
	else
	    checksum = suite.checksum(data, usage);
	this.cksumType = cksumType;
    }

    /**
     * Reads a checksum from its DER encoding.
     */
    public Checksum(DerValue encoding) throws Asn1Exception, IOException {
	DerInputStream in = KrbAsn1.getSequence(encoding, -1);
	cksumType = KrbAsn1.getInt(in, 0);
	checksum = KrbAsn1.getField(in, 1, false).getOctetString();
    }

    public byte[] asn1Encode() throws IOException {
	DerOutputStream out = new DerOutputStream();
	KrbAsn1.putInt(out, 0, cksumType);
	DerOutputStream value = new DerOutputStream();
	value.putOctetString(checksum);
	KrbAsn1.putField(out, 1, value.toByteArray());
	return KrbAsn1.toSequence(out, -1);
    }

    public int        getType()              { return cksumType; }
    /**
     * Returns the stored array itself, so a caller that changes it changes this checksum.
     */
    public byte[]     getBytes()             { return checksum; }
}
