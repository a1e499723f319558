package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.ErrorMessages;
import com.ibm.security.krb5.internal.KdcErrException;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;
import com.ibm.security.krb5.internal.crypto.KrbCryptoBase;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;

/**
 * This class implements Kerberos Encrypted data DER encoding,
 * decoding and encryption/decryption methods.
 * <xmp>
 * -- Encrypted data is used in Kerberos messages
 *    EncryptedData ::= SEQUENCE {
 *       etype[0] Int32, - EncryptionType
 *       kvno[1] UInt32 OPTIONAL, - KeyVersionNumber
 *       cipher[2] OCTET STRING - ciphertext
 *    }
 *
 * Implements DER encoding/decoding, and encrypting/decrypting of encrypted
 * data.
 * </xmp>
 */

public class EncryptedData implements Cloneable {

	  private EncryptedData() {}
	  public Object clone() {
	        EncryptedData encData = new EncryptedData();
	        encData.encType = encType;
	        if (keyVersion != null) 
		    encData.keyVersion = new Integer(keyVersion.intValue());
	        if (cipherText != null) {
		    encData.cipherText = new byte[cipherText.length];
		    System.arraycopy(cipherText, 0, encData.cipherText, 0, 
				     cipherText.length);
	        }
	        return encData;
	    }
	
    public EncryptedData(int encType, Integer keyVersion, byte[] cipher) {
        this.encType = encType;
        this.keyVersion = keyVersion;
        this.cipherText = cipher;
    }

    /**
     * Constructor. Takes key, and other info, and a plain text data to
     * produce encrypted data.
     * @params key the key to be used for encrypting data.
     * @params plainText the plain text to be encrypted.
     */
    public EncryptedData(EncryptionKey key, byte[] plainText)
		throws KdcErrException, KrbCryptoException {
	cipherText = KrbCryptoBase.getInstance(key.getEType()).encrypt(plainText, key.getBytes());
	encType = key.getEType();
	keyVersion = key.getKeyVersionNumber();
    }

    /**
     * Constructor. Takes key, and other info, and a plain text data to
     * produce encrypted data.
     * @params key the key to be used for encrypting data.
     * @params plainText the plain text to be encrypted.
     */
    public EncryptedData(EncryptionKey key, byte[] plainText, int usage)
		 throws KdcErrException, KrbCryptoException {
	cipherText = KrbCryptoBase.getInstance(key.getEType()).encrypt(plainText, key.getBytes(), usage);
	encType = key.getEType();
	keyVersion = key.getKeyVersionNumber();
    }

    /**
     * Constructor. Takes key, and other info, and a plain text data to
     * produce encrypted data.
     * @params key the key to be used for encrypting data.
     * @params plainText the plain text to be encrypted.
     */
    public EncryptedData(EncryptionKey key, byte[] plainText, byte[] confounder, int usage)
		       throws KdcErrException, KrbCryptoException {
	cipherText = KrbCryptoBase.getInstance(key.getEType()).encrypt(plainText, key.getBytes(), confounder, usage);
	encType = key.getEType();
	keyVersion = key.getKeyVersionNumber();
    }

    /**
     * Constructor. Takes key, and other info, and a plain text data to
     * produce encrypted data.
     * @params key the key to be used for encrypting data.
     * @params plainText the plain text to be encrypted.
     */
    public EncryptedData(EncryptionKey key, byte[] plainText, byte[] dynamicEncKey)
		throws KdcErrException, KrbCryptoException {
	cipherText = KrbCryptoBase.getInstance(key.getEType()).encryptWithDynamicKey(dynamicEncKey, key.getBytes(), 
			plainText);
	encType = key.getEType();
	keyVersion = key.getKeyVersionNumber();
    }

    /**
     * Constructor. Takes key type and a plain text data to
     * produce encrypted data.
     * @params encType the key type of the key to be used for encrypting data.
     * @params plainText the plain text to be encrypted.
     */
    EncryptedData(String encType, byte[] plainText)
		throws KdcErrException, KrbCryptoException {
	EncryptionKey key = new EncryptionKey(encType);
	cipherText = KrbCryptoBase.getInstance(key.getEType()).encrypt(plainText, key.getBytes());
	this.encType = key.getEType();
	keyVersion = key.getKeyVersionNumber();
    }

    /**
     * Decrypts the encrypted data, using EncryptionKey key.
     * @params key the key to be used for decrypting data.
     * @return the plain text data.
     */
  public byte[] decrypt(EncryptionKey key) throws KdcErrException, KrbApErrException, KrbCryptoException {    
	KrbCryptoBase encryEngine = KrbCryptoBase.getInstance(encType);
	encryEngine.decrypt(cipherText, key.getBytes());
	// the cipher text is stored for future use
	usedCipher = cipherText;
	cipherText = null;
	return encryEngine.extractPlainText(usedCipher);
    }

    /**
     * Decrypts the encrypted data, using EncryptionKey key.
     * @params key the key to be used for decrypting data.
     * @params usage key usage
     * @return the plain text data.
     */
  public byte[] decrypt(EncryptionKey key, int usage) throws KdcErrException, KrbApErrException, KrbCryptoException {    
	KrbCryptoBase encryEngine = KrbCryptoBase.getInstance(encType);
	encryEngine.decrypt(cipherText, key.getBytes(), usage);
	// the cipher text is stored for future use
	usedCipher = cipherText;
	cipherText = null;
	return encryEngine.extractPlainText(usedCipher);
    }

    /**
     * Decrypts the encrypted data, using EncryptionKey key.
     * @params key the key to be used for decrypting data.
     * @params usage key usage type
     * @return the plain text data.
     */
  public byte[] decrypt(EncryptionKey key, byte[] keyUsage) throws KdcErrException, KrbApErrException, KrbCryptoException {    
	KrbCryptoBase encryEngine = KrbCryptoBase.getInstance(encType);
	encryEngine.decrypt(cipherText, key.getBytes(), keyUsage);
	// the cipher text is stored for future use
	usedCipher = cipherText;
	cipherText = null;
	return encryEngine.extractPlainText(usedCipher);
    }

    /**
     * Decrypts the encrypted data, using EncryptionKey with specified keytype
     * @params keyType the key type to be used for decrypting data.
     * @return the plain text data.
     */
    byte[] decryptWithNamedKey(String keyType) 
	throws KdcErrException, KrbApErrException, KrbCryptoException {
	EncryptionKey key = new EncryptionKey(keyType);
	KrbCryptoBase encryEngine = KrbCryptoBase.getInstance(encType);
	encryEngine.decrypt(cipherText, key.getBytes());
	// the cipher text is stored for future use
	usedCipher = cipherText;
	cipherText = null;
	return encryEngine.extractPlainText(usedCipher);
    }
	
    /**
     * Returns the already decrypted data, or null if nothing has been
     * decrypted yet.
     */
    public byte[] decryptedData() throws KdcErrException {
	if (usedCipher == null)
	    return null;
	KrbCryptoBase encryEngine = KrbCryptoBase.getInstance(encType);
	return encryEngine.extractPlainText(usedCipher);
    }
	


    /**
     * Constructs an encrypted data object from its ASN.1 encoding.
     * @param encoding the ASN.1 encoding.
     */
    public EncryptedData(DerValue encoding)
	throws Asn1Exception, IOException {

	DerValue der = encoding;

	// must be a SEQUENCE
	if (der.getTag() != 0x30)
	    throw new Asn1Exception(906);
	der = encoding.getData().getDerValue();

	// check for [0] tag
	if ((der.getTag() & (byte) 0x1F) != 0x00) 	      
	    throw new Asn1Exception(906);
	else {
	    encType = der.getData().getBigInteger().intValue();
	}

	// check for [1] tag
	if ((encoding.getData().peekByte() & (byte) 0x1F) == 0x01) {
	    int kv = encoding.getData().getDerValue().
		getData().getBigInteger().intValue();
	    keyVersion = new Integer(kv);
	} else {
	    keyVersion = null;
	}

	der = encoding.getData().getDerValue();

	// check for [2] tag
	if ((der.getTag() & (byte) 0x1F) == 0x02) {
	    cipherText = der.getData().getOctetString();
	}
	else 
	    throw new Asn1Exception(906);

	// reject any data after the cipher text
	if (encoding.getData().available() > 0)
	    throw new Asn1Exception(906);
    }

    /**
     * Encodes an object in ASN.1 DER format.
     * @return the ASN.1 DER encoding.
     */
    public byte[] asn1Encode()
	throws Asn1Exception, IOException {

	DerOutputStream ostrm = new DerOutputStream();
	DerOutputStream temp1 = new DerOutputStream();

	// add encryption type [0] 0x00
	temp1.putInteger(BigInteger.valueOf(encType));
	ostrm.write(DerValue.createTag((byte) 0x80, true, (byte) 0x00), temp1);

	temp1 = new DerOutputStream();
	// add key version [1] 0x01
	if (keyVersion != null) {
	    temp1.putInteger(BigInteger.valueOf(keyVersion.intValue()));
	    ostrm.write(DerValue.createTag((byte) 0x80, true, (byte) 0x01), temp1);
	    temp1 = new DerOutputStream();
	}
	// add cipher text [2] 0x02
	temp1.putOctetString(cipherText);
	ostrm.write(DerValue.createTag((byte) 0x80, true, (byte) 0x02), temp1);

	temp1 = new DerOutputStream();
	// write as a SEQUENCE
	temp1.write((byte) 0x30, ostrm);
	return temp1.toByteArray();
    }

    /**
     * Parses (unmarshals) supplied data to convert to an EncryptedData object.
     * If the optional field is missing and the optional value does not have
     * the expected tag, the value is considered missing and null is returned.
     *
     * @param data Pre-read DER corresponding to an encrypted data object.
     * @param explicitTag Integer indicating the context-specific tag to be
     * used in the explicit tag used in encoding the optional data field.
     * @param optional boolean indicating if a null EncryptedData object
     *         should be returned if the optional field is missing.
     * @return the EncryptedData object parsed from the supplied ASN.1 DER
     *         encoding.
     * @exception Asn1Exception on data format errors.
     * @exception IOException on I/O errors.
     */
  public static EncryptedData parse(DerInputStream data, byte explicitTag, boolean optional)
            throws Asn1Exception, IOException {
        if ((optional) && ((((byte) data.peekByte()) & (byte) 0x1F) != explicitTag))
            return null;
        DerValue tagged = data.getDerValue();
        if (explicitTag != (tagged.getTag() & (byte) 0x1F)) {
            throw new Asn1Exception(906);
        } else {
            DerValue der = tagged.getData().getDerValue();
            return new EncryptedData(der);
        }
    }

    /**
     * Strips the padding from decrypted data. For encoded data the result is
     * cut to the length given by its DER header; otherwise the trailing pad
     * bytes, counted by the last byte, are dropped. RC4-HMAC data is
     * returned unchanged.
     */
    public byte[] reset(byte[] plain, boolean isEnc) {
	if (isRc4HMacEncType())
	    return plain;
	if (isEnc) {
	    if (plain.length < 2)
		return null;
	    if ((plain[1] & 0xFF) < 0x80) {
                /* One byte encoded length less than 128 */
		if (plain[1] + 2 > plain.length)
		    return null;
		byte[] ret = new byte[plain[1] + 2];
		System.arraycopy(plain, 0, ret, 0, plain[1] + 2);
		return ret;
	    } else if ((plain[1] & 0xFF) > 0x80) {
                /* More than one byte of encoded length: */
                // 1st byte is 0x80 + # bytes of num:
		int len = plain[1] & 0x7F;
		if (len > 4 || len + 2 > plain.length)
		    return null;
		long lsize = 0;
                /* java does not have unsigned types - compute the size */
		for (int i = 0; i < len; i++)
		    lsize |= ((long) ((plain[i + 2]) & 0xFF)) << (8 * (len - i - 1));
		if (lsize > plain.length - len - 2)
		    return null;
		int size = (int) lsize;
		byte[] ret = new byte[len + size + 2];
		System.arraycopy(plain, 0, ret, 0, len + size + 2);
		return ret;
	    }
	} else {
	    if (plain.length == 0 || plain[plain.length - 1] < 0
		    || plain[plain.length - 1] > plain.length)
		return null;
	    byte[] ret = new byte[plain.length - plain[plain.length - 1]];
	    System.arraycopy(plain, 0, ret, 0, plain.length - plain[plain.length - 1]);
	    return ret;
	}
	return null;
    }

    public int        getEType()             { return encType; }
    public Integer    getKeyVersionNumber()  { return keyVersion; }
    public byte[]     getBytes()             { return cipherText; }

    int encType;
    Integer keyVersion;
    byte[] cipherText;
    // cipher text kept after decryption
    byte[] usedCipher;

    // encryption types

    public static final int ETYPE_NULL = 0x00;
    public static final int ETYPE_DES_CBC_CRC = 0x01;
    public static final int ETYPE_DES_CBC_MD4 = 0x02;
    public static final int ETYPE_DES_CBC_MD5 = 0x03;
    public static final int ETYPE_DES3_CBC_SHA1 = 0x10;
    public static final int KERB_ETYPE_RC4_HMAC = 0x17;
    public static final int KERB_ETYPE_RC4_HMAC_EXP = 0x18;

    /**
     * Maps an encryption type name to its numeric value.
     */
    public static int stringToEncType(String encType) throws Exception {
	if (encType == null)
	    ErrorMessages.raise(decodeString(""));	
	if (encType.equalsIgnoreCase(decodeString("")))
	    return ETYPE_DES3_CBC_SHA1;
	else if (encType.equalsIgnoreCase(decodeString("")))
	    return ETYPE_DES_CBC_CRC;
	else if (encType.equalsIgnoreCase(decodeString("")))
	    return ETYPE_DES_CBC_MD5;
	else if (encType.equalsIgnoreCase(decodeString("")))
	    return KERB_ETYPE_RC4_HMAC;
	else if (encType.equalsIgnoreCase(decodeString("")))
	    return KERB_ETYPE_RC4_HMAC_EXP;
	else if (encType.equalsIgnoreCase(decodeString("")))
	    return ETYPE_DES_CBC_MD4;
	else if (encType.equalsIgnoreCase(decodeString("")))
	    return ETYPE_NULL;
	else
	    ErrorMessages.raise(decodeString(""), new String[]{});
	return -999;
    }
    public boolean isSupportedEncType() {
	return isSupportedEncType(encType);
    }

    public static boolean isSupportedEncType(int encType) {
	return 
	    encType == ETYPE_DES_CBC_MD5 ||
	    encType == ETYPE_DES_CBC_CRC ||
	    encType == ETYPE_DES3_CBC_SHA1 ||
	    encType == KERB_ETYPE_RC4_HMAC ||
	    encType == KERB_ETYPE_RC4_HMAC_EXP ||
	    encType == ETYPE_NULL;
    }

    public String encTypeToString()
    {
	return encTypeToString(encType);
    }

    public static String encTypeToString(int encType) {

	String msg = null;
	switch(encType) {
	case ETYPE_DES3_CBC_SHA1: msg = decodeString(""); break;
	case ETYPE_DES_CBC_CRC: msg = decodeString(""); break;
	case ETYPE_DES_CBC_MD5: msg = decodeString(""); break;
	case KERB_ETYPE_RC4_HMAC: msg = decodeString(""); break;
	case KERB_ETYPE_RC4_HMAC_EXP: msg = decodeString(""); break;
	case ETYPE_DES_CBC_MD4: msg = decodeString(""); break;
	case ETYPE_NULL: msg = decodeString(""); break;
	default: ErrorMessages.report(decodeString(""), new Integer[] {});
	}
	return msg;
    }

  public boolean isDesEncType() {
      	return (encType == ETYPE_DES3_CBC_SHA1 || encType == ETYPE_DES_CBC_MD5 |
	    encType == ETYPE_DES_CBC_CRC);
    }

    public static boolean isDesEncType(int encType) {
  	return (encType == ETYPE_DES3_CBC_SHA1 || encType == ETYPE_DES_CBC_MD5 |
		encType == ETYPE_DES_CBC_CRC);
    }
     
    public boolean isRc4HMacEncType() {
	return (encType == KERB_ETYPE_RC4_HMAC || encType == KERB_ETYPE_RC4_HMAC_EXP);
    }

    public static boolean isRc4HMacEncType(int encType) {
	return (encType == KERB_ETYPE_RC4_HMAC || encType == 
		KERB_ETYPE_RC4_HMAC_EXP);
	}

   // decodes an obfuscated string literal with a repeating XOR key
        private static String decodeString(String string) {
	char[] chars = string.toCharArray();
	for (int i = 0, len = chars.length; i < len; i++)
	    chars[i] ^= (i % 5) == 0 ? 10 : (i % 5) == 1 ? 94 : (i%5) == 2 ?
		82 : (i % 5) == 3 ? 67 : 111;
	return new String(chars);
    }
}
