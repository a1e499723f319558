package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.ErrorMessages;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.ietf.jgss.GSSException;

/**
 * This KerberosMic class is used to generate and verify mic tokens for Kerberos
 * mechanism.
 * 
 * The checksum in the token is computed in one of four ways, selected by the
 * token type.
 */

class KerberosMic {

    private EncryptionKey key;

    private byte firstPart[] = null;

    private byte secondPart[] = null;

    private byte checksum[] = null;

    private int tokenType = 0;

    private boolean useAltCipher = false;

    private Debug debug = new Debug();

    private static final byte emptyBytes[] = {};

    private byte derivedKey[] = null;

    /**
     * Constructor:
     * 
     * @param firstPart
     *            : The first part of the data, which must be 8 bytes long.
     * @param secondPart
     *            : The second part of the data.
     * @param key
     *            : The key used to compute the MIC token.
     * @param tokenType
     *            : The mechanism which is used to compute the token.
     * @throws GSSException
     */

    KerberosMic(byte[] firstPart, byte[] secondPart, EncryptionKey key, int tokenType) throws GSSException {

        // Only signing algorithms are accepted

        if (!SignSealAlgorithm.isSign(tokenType)) {

            ErrorMessages.throwGSSException(14, 0, decodeString(""), new Integer[] {});

        }

        // The first part must be exactly 8 bytes long

        if (firstPart.length != 8) {

            ErrorMessages.throwGSSException(5, 0, decodeString(""), new Integer[] {});

        }

        // Store the parameters

        this.secondPart = secondPart;

        this.firstPart = firstPart;

        this.key = key;

        this.tokenType = tokenType;

    }

    /**
     * Creates the object and sets whether the alternate cipher is used to
     * compute the signature.
     * 
     * @param firstPart
     *            : The first part of the data.
     * @param secondPart
     *            : The second part of the data.
     * @param key
     *            : The key used to compute the MIC token.
     * @param tokenType
     *            : The mechanism which is used to compute the token.
     * @param useAltCipher
     *            : If the alternate cipher must be used to compute the
     *            signature.
     * @throws GSSException
     */
    KerberosMic(byte[] firstPart, byte[] secondPart, EncryptionKey key, int tokenType, boolean useAltCipher) throws GSSException {

        // Call the constructor above with the same parameters

        this(firstPart, secondPart, key, tokenType);

        // Select the alternate cipher for the signature

        this.useAltCipher = useAltCipher;

    }

    /**
     * Internal constructor used to store the checksum for this object. The
     * checksum is calculated only in the buildToken method and stored in the
     * new object returned in the buildToken method. In all other cases, it
     * SHOULD NOT be used.
     * 
     * @param firstPart
     *            : The first part of the data.
     * @param secondPart
     *            : The second part of the data.
     * @param key
     *            : The key used to compute the MIC token.
     * @param tokenType
     *            : The mechanism which is used to compute the token.
     * @param checksum
     *            : The checksum stored in the object during the buildToken call
     * @param useAltCipher
     *            : If the alternate cipher must be used to compute the
     *            signature.
     * @throws GSSException
     */
    private KerberosMic(byte[] firstPart, byte[] secondPart, EncryptionKey key, int tokenType, byte[] checksum, boolean useAltCipher) throws GSSException {

        this(firstPart, secondPart, key, tokenType);

        this.checksum = checksum;

        this.useAltCipher = useAltCipher;

    }

    /**
     * Function used to build a KerberosMic object for this data.
     * 
     * @return : The KerberosMic object for the data provided in the
     *         constructors. The checksum computed from the data is stored in
     *         the object and can be got by calling the getChecksum method on
     *         it.
     */

    KerberosMic buildToken() throws GSSException {

        try {

            this.debug.out(6, decodeString("") + SignSealAlgorithm.signName(tokenType));

            byte[] checksum = null;

            // Compute the MIC based on the type of the token

            switch (tokenType) {

                case 1:

                    // Call the function to compute the MIC from the derived
                    // key digest

                    checksum = computeDerivedDigest();

                    break;

                case 2:

                    // Call the function to hash the two parts of the data

                    checksum = hashParts();

                    break;

                case 3:

                    // Concatenate the two parts in a single buffer

                    byte[] temp = new byte[firstPart.length + secondPart.length];

                    System.arraycopy(firstPart, 0, temp, 0, firstPart.length);

                    System.arraycopy(secondPart, 0, temp, firstPart.length, secondPart.length);

                    // Encrypt the buffer; its last block is the token

                    checksum = encryptWithDefaultKey(temp, useAltCipher);

                    checksum = Arrays.copyOfRange(checksum, checksum.length - 8, checksum.length);

                    break;

                case 5:

                    // Call the function to compute the Kerberos checksum
                    // to get the token

                    checksum = computeKrbChecksum();

                    break;

                default:

                    ErrorMessages.throwGSSException(14, 0, decodeString(""), new Integer[] {});

            }

            this.debug.out(6, decodeString(""));

            this.debug.out(6, checksum);

            // Return the new KerberosMic object with the computed checksum

            return new KerberosMic(firstPart, secondPart, key, tokenType, checksum, useAltCipher);

        } catch (GSSException gsse) {
            throw gsse;
        } catch (Exception e) {

            ErrorMessages.throwGSSException(11, 0, decodeString(""), new String[] {});

            return null;

        }

    }

    /**
     * Function used to return the Mic computed for the data in the
     * constructors. It builds the token and returns its checksum.
     * 
     * @return : The MIC computed for the data in the constructors.
     */

    byte[] computeMic() throws GSSException {

        // Build the token and return the checksum

        return buildToken().getChecksum();

    }

    /**
     * Function used to verify the given checksum against the checksum computed
     * for this object.
     * 
     * @param checksum
     *            value to be compared to the check sum calculated for the
     *            object.
     * @return True if the token provided matches the token computed by this
     *         object, else false.
     */

    boolean verifyChecksum(byte[] checksum) throws GSSException {

        byte[] newChecksum = this.checksum;

        if (newChecksum == null) {
            ErrorMessages.throwGSSException(16, 0, decodeString(""));
        }

        newChecksum = checksum;

        return MessageDigest.isEqual(newChecksum, this.checksum);

    }

    /**
     * Returns the checksum stored in the object. If there is no checksum
     * stored, an exception is thrown.
     * 
     * @return : The checksum stored in this object.
     */

    byte[] getChecksum() throws GSSException {

        byte[] checksum = this.checksum;

        // If there is no checksum stored in the object, throw an exception

        if (this.checksum == null) {

            ErrorMessages.throwGSSException(16, 0, decodeString(""));

        }

        checksum = this.checksum;

        return checksum;

    }

    /**
     * This function is used to truncate the given buffer to 8 bytes and return
     * it.
     * 
     * @param hash
     *            : The buffer to be truncated into 8 bytes
     * @return : The truncated buffer
     */

    byte[] truncateTo8(byte[] hash) throws GSSException {

        byte[] newHash = null;

        // If the hash is less than 8 bytes, throw an exception

        if (hash.length != 8) {

            if (hash.length > 8) {

                // Rebuild the hash by copying the first 8 bytes

                newHash = new byte[8];

                System.arraycopy(hash, 0, newHash, 0, 8);

            } else {

                ErrorMessages.throwGSSException(6, 0, decodeString(""), new Integer[] {});

            }

        } else {

            newHash = hash;

        }

        return newHash;

    }

    /**
     * Function used to extract bytes 8 to 15 of the given buffer and return
     * them.
     * 
     * @param hash
     *            : The buffer of at least 16 bytes
     * @return : Bytes 8 to 15 of the given buffer (hash).
     */

    byte[] extractSecondHalf(byte[] hash) throws GSSException {

        byte[] newHash = null;

        // Throw an exception if hash is less than 16 bytes

        if (hash.length >= 16) {

            // Copy bytes 8 to 15 in the new buffer (hash)

            newHash = new byte[8];

            System.arraycopy(hash, 8, newHash, 0, 8);

        } else {

            ErrorMessages.throwGSSException(6, 0, decodeString(""), new Integer[] {});

        }

        return newHash;

    }

    /**
     * This function is used to hash the two parts of the data buffers in this
     * object.
     * 
     * @return : The MIC computed for the parts of the data in the object.
     */

    private byte[] hashParts() throws GSSException {

        byte[] hash = null;

        try {

            // Get the message digest instance

            MessageDigest hashGenerator = MessageDigest.getInstance(decodeString(""));

            // Hash the first and second parts of the data

            hashGenerator.update(firstPart);

            hashGenerator.update(secondPart);

            // Get the hash

            hash = hashGenerator.digest();

            // The hash must be 16 bytes long

            if (hash.length != 16) {

                ErrorMessages.throwGSSException(11, 0, decodeString(""), new Integer[] {});

            }

            // Encrypt the hash and extract the token

            hash = encryptAndTruncate(hash, false);

        } catch (GSSException gsse) {
            throw gsse;
        } catch (Exception e) {

            ErrorMessages.throwGSSException(11, 0, decodeString(""), new String[] {});

        }

        return hash;

    }

    /**
     * This function encrypts a buffer with the key for this object, keeps
     * bytes 8 to 15 of the result and returns them.
     * 
     * @param data
     *            : The data to be encrypted
     * @param useAltCipher
     *            : If true, the alternate cipher is used.
     * @return : The encrypted and truncated (8 bytes) data.
     */

    private byte[] encryptAndTruncate(byte[] data, boolean useAltCipher) throws GSSException {

        byte[] encrypted = null;

        try {

            // Encrypt the data with the given key

            encrypted = encryptWithDefaultKey(data, useAltCipher);

            // Get the second half of the byte stream

            encrypted = extractSecondHalf(encrypted);

            debug.out(6, decodeString(""));

            debug.out(6, encrypted);

        } catch (GSSException gsse) {
            throw gsse;
        } catch (Exception e) {

            ErrorMessages.throwGSSException(11, 0, decodeString(""), new String[] {});

        }

        return encrypted;

    }

    /**
     * This function is used to encrypt a set of data with the default key used
     * by the object.
     * 
     * @param data
     *            : The data to be encrypted
     * @param useAltCipher
     *            : If the alternate cipher must be used or the normal cipher to
     *            be used.
     * @return : The encrypted data (buffer) after encryption with this key.
     */

    private byte[] encryptWithDefaultKey(byte[] data, boolean useAltCipher) throws GSSException {

        return encryptWithKey(data, useAltCipher, this.key.getBytes());

    }

    /**
     * This routine encrypts data with a given key and returns the encrypted
     * data.
     * 
     * @param data
     *            : The data to be encrypted
     * @param useAltCipher
     *            : If true, the alternate cipher algorithm is to be used, else
     *            the normal algorithm is to be used.
     * @param keyBytes
     *            : The bytes of the key using which the data is to be encrypted
     * @return : The encrypted data.
     */

    private byte[] encryptWithKey(byte[] data, boolean useAltCipher, byte[] keyBytes) throws GSSException {

        byte[] encrypted = null;

        try {

            /* Initialization Vector of zero bytes */

            byte[] iv = new byte[8];

            IvParameterSpec initialXorBlock = new IvParameterSpec(iv);

            // Create the secret key

            SecretKey sKey = DesKeys.toSecretKey(keyBytes);

            // Select the cipher

            Cipher cipher = Cipher.getInstance((useAltCipher) ? decodeString("") : decodeString(""));

            // Initialize the cipher

            cipher.init(Cipher.ENCRYPT_MODE, sKey, initialXorBlock, new SecureRandom());

            // Encrypt the data

            encrypted = cipher.doFinal(data);

        } catch (GSSException gsse) {
            throw gsse;
        } catch (Exception e) {
            ErrorMessages.throwGSSException(11, 0, decodeString(""), new String[] {});
        }

        return encrypted;
    }

    /**
     * This function computes the digest using a key derived from the key of
     * this object.
     * 
     * @return : The token computed from the derived key digest.
     */

    private byte[] computeDerivedDigest() throws GSSException {

        byte[] digest = null;

        // If the derivedKey has not been generated derive it and store it.

        if (this.derivedKey == null) {

            byte keyBytes[] = key.getBytes();

            this.derivedKey = new byte[keyBytes.length];

            for (int i = 0, j = keyBytes.length - 1; j >= 0; i++, j--) {

                this.derivedKey[i] = keyBytes[j];

            }

        }

        try {

            // Encrypt an empty buffer with the derivedKey

            byte[] encryptedKey = this.encryptWithKey(emptyBytes, false, this.derivedKey);

            // Digest the encrypted key, fPart and sPart

            MessageDigest hashGen = MessageDigest.getInstance(decodeString(""));

            hashGen.update(encryptedKey);

            hashGen.update(this.firstPart);

            hashGen.update(this.secondPart);

            /* Compute the digest */

            digest = hashGen.digest();

            digest = truncateTo8(digest);

        } catch (GSSException gsse) {
            throw gsse;
        } catch (Exception e) {

            ErrorMessages.throwGSSException(11, 0, decodeString(""), new String[] {});

        }

        return digest;

    }

    /**
     * This function computes the digest using the Kerberos Checksum Mechanism.
     * 
     * @return : The token computed using the Kerberos Checksum mechanism.
     */

    private byte[] computeKrbChecksum() throws GSSException {

        byte[] myChecksum = null;

        try {

            // Concatenate both the parts of the message in a temporary buffer

            byte[] tempBuf = new byte[firstPart.length + secondPart.length];

            System.arraycopy(firstPart, 0, tempBuf, 0, firstPart.length);

            System.arraycopy(secondPart, 0, tempBuf, firstPart.length, secondPart.length);

            /* Create the new checksum with the buffer and the key */

            myChecksum = new Checksum(12, tempBuf, key, 23).getBytes();

            // Throw an exception if the checksum is not 20 bytes

            if (myChecksum.length != 20) {

                ErrorMessages.throwGSSException(11, 0, decodeString(""), new Integer[] {});

            }

        } catch (GSSException gsse) {
            throw gsse;
        } catch (Exception e) {

            ErrorMessages.throwGSSException(11, 0, decodeString(""), new String[] {});

        }

        return myChecksum;

    }

    private static String decodeString(String string) {
        char ac[] = string.toCharArray();
        for (int i = 0; i < ac.length; i++)
            ac[i] ^= ((i % 5 != 0) ? (i % 5 != 1) ? (i % 5 != 2) ? (i % 5 != 3) ? 122 : 104 : 62 : 86 : 3);
        return new String(ac);
    }
}
