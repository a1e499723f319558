/*
 * Holds a Kerberos key as a type, a byte value and an optional version number. The key can be
 * given directly, derived from a password and salt through the string-to-key routine of its
 * encryption type, generated at random for a named type, or read from DER. Only the type and the
 * value are encoded; the version number lives only in memory. destroy zeroes the value in place,
 * and clone gives a copy whose bytes are independent of this key.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KdcErrException;
import com.ibm.security.krb5.internal.KrbAsn1;
import com.ibm.security.krb5.internal.crypto.Des3Crypto;
import com.ibm.security.krb5.internal.crypto.DesParity;
import com.ibm.security.krb5.internal.crypto.HmacCipherEncryption;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;
import com.ibm.security.krb5.internal.crypto.RandomBytes;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Arrays;

/**
 * This class encapsulates a Kerberos encryption key: its key type (the
 * encryption type it is used with), its value and its key version number.
 * <xmp>
 *    EncryptionKey ::= SEQUENCE {
 *       keytype[0] Int32,
 *       keyvalue[1] OCTET STRING
 *    }
 * </xmp>
 */
public class EncryptionKey implements Cloneable {

    private int keyType;
    private byte[] keyValue;
    /**
     * Stays null unless a three-argument constructor is given a value; the DER constructor leaves
     * it null and asn1Encode never writes it.
     */
    private Integer kvno;

    public EncryptionKey(int keyType, byte[] keyValue) {
	this(keyValue, keyType, null);
    }

    public EncryptionKey(byte[] keyValue, int keyType, Integer kvno) {
	this.keyType = keyType;
	this.keyValue = keyValue;
	this.kvno = kvno;
    }

    /**
     * Derives a DES (des-cbc-md5) key from a password and a salt.
     */
    public EncryptionKey(String password, String salt) throws KrbException {
	// The salt is appended straight to the password, so "pw" with the salt "REALMuser" gives the
	// secret "pwREALMuser".
	this(password + salt, EncryptedData.ETYPE_DES_CBC_MD5, null);
    }

    /**
     * Derives a key of the encryption type from a secret, the password
     * followed by the salt.
     */
    public EncryptionKey(String secret, int etype, Integer kvno) throws KrbException {
	this(stringToKey(secret, etype), etype, kvno);
    }

    /**
     * Creates a new random key of the named key type.
     */
    public EncryptionKey(String keyType) throws KrbCryptoException {
	try {
	    this.keyType = EncryptedData.stringToEncType(keyType);
	} catch (Exception e) {
	    // Any failure to map the name, whatever its exception type, is rethrown as
	    // KrbCryptoException carrying the original's text.
	    throw new KrbCryptoException(e.toString(), true);
	}
	// The length follows the type: 24 bytes for triple DES, 16 for the RC4-HMAC types and 8 for
	// every other type.
	keyValue = RandomBytes.generate(this.keyType == EncryptedData.ETYPE_DES3_CBC_SHA1 ? 24 :
		EncryptedData.isRc4HMacEncType(this.keyType) ? 16 : 8);
	// The loop steps through the key in 8-byte blocks, so a 24-byte key would get parity set at
	// offsets 0, 8 and 16.
	if (EncryptedData.isDesEncType(this.keyType))
	    for (int i = 0; i < keyValue.length; i += 8)
		DesParity.setOddParity(keyValue, i);
    }

    /**
     * Reads a key from its DER encoding.
     */
    public EncryptionKey(DerValue encoding) throws Asn1Exception, IOException {
	DerInputStream in = KrbAsn1.getSequence(encoding, -1);
	keyType = KrbAsn1.getInt(in, 0);
	keyValue = KrbAsn1.getField(in, 1, false).getOctetString();
    }

    public byte[] asn1Encode() throws IOException {
	DerOutputStream out = new DerOutputStream();
	KrbAsn1.putInt(out, 0, keyType);
	DerOutputStream value = new DerOutputStream();
	value.putOctetString(keyValue);
	KrbAsn1.putField(out, 1, value.toByteArray());
	return KrbAsn1.toSequence(out, -1);
    }

    private static byte[] stringToKey(String secret, int etype) throws KrbException {
	switch (etype) {
	case EncryptedData.ETYPE_DES_CBC_CRC:
	case EncryptedData.ETYPE_DES_CBC_MD5:
	    return DesParity.stringToKey(secret);
	case EncryptedData.ETYPE_DES3_CBC_SHA1:
	    return Des3Crypto.stringToKey(secret);
	case EncryptedData.KERB_ETYPE_RC4_HMAC:
	case EncryptedData.KERB_ETYPE_RC4_HMAC_EXP:
	    return HmacCipherEncryption.digest(secret);
	default:
	    // Any other encryption type has no string-to-key here and fails with KDC error code 14.
	    throw new KdcErrException(14);
	}
    }

    public Object clone() {
	// The key bytes are copied, so destroying one key leaves the other intact; the kvno Integer is
	// shared, and it cannot be changed.
	return new EncryptionKey((byte[]) keyValue.clone(), keyType, kvno);
    }

    /**
     * Overwrites the key value with zeros.
     */
    public void destroy() {
	// Because getBytes hands out this same array, every holder of it sees the zeros, while an
	// earlier clone keeps its own bytes.
	if (keyValue != null)
	    Arrays.fill(keyValue, (byte) 0);
    }

    /**
     * getEType and getKeyType both return the same field.
     */
    public int        getEType()             { return keyType; }
    public int        getKeyType()           { return keyType; }
    public byte[]     getBytes()             { return keyValue; }
    public Integer    getKeyVersionNumber()  { return kvno; }
}
