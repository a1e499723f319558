/*
 * Declares what each concrete DES CBC engine adds to CipherEncryption: a type number, and the
 * checksum that KrbCryptoBase.checksumMatches calls over a whole frame.
 */
package com.ibm.security.krb5.internal.crypto;

/**
 * Base of the DES CBC engines whose frame (confounder, checksum, data)
 * carries an unkeyed checksum: the subclass gives the type and the checksum.
 */
public abstract class ChecksumBase extends CipherEncryption {

    public abstract int getType();

    public abstract byte[] computeChecksum(byte[] data, int length) throws KrbCryptoException;
}
