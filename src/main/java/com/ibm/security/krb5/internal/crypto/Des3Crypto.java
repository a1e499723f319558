/*
 * Implements a triple-DES Kerberos encryption profile with keyed integrity: encryption prepends an
 * 8-byte random confounder, zero-pads to the 8-byte cipher block, encrypts with a key derived for
 * the usage, and appends a 20-byte MAC over the unencrypted buffer computed with a second derived
 * key. Decryption reverses this, checks the MAC, strips the confounder and keeps the result in an
 * instance field that extractPlainText later returns, so a decryption must come before that call.
 * Key derivation turns a usage number plus a one-byte tag into a constant, folds it to one block,
 * encrypts it repeatedly under the base key to gather 21 bytes, and widens those to a 24-byte
 * parity-adjusted key. String-to-key and the other derivation helpers reuse the same deriveKey and
 * expandKey path, and constant strings pass through decodeString before use.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.ErrorMessages;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Des3Crypto extends KrbCryptoBase
{

    /**
     * Smallest accepted usage number; checkArguments rejects zero and negatives, and the usage is
     * written as four big-endian bytes into the derivation constant.
     */
    private static final int MIN_KEY_USAGE = 1;

    // Cipher mode flags
    public static final int ENCRYPT_MODE = 1;
    /**
     * These values are passed straight to Cipher.init, so they must stay equal to
     * Cipher.ENCRYPT_MODE (1) and Cipher.DECRYPT_MODE (2).
     */
    public static final int DECRYPT_MODE = 2;

    public static final int KEY_USAGE_3 = 3;
    public static final int KEY_USAGE_4 = 4;

    public static final int KEY_USAGE_5 = 5;
    public static final int KEY_USAGE_6 = 6;
    public static final int KEY_USAGE_7 = 7;
    public static final int KEY_USAGE_8 = 8;

    public static final int KEY_USAGE_9 = 9;
    public static final int KEY_USAGE_10 = 10;

    public static final int KEY_USAGE_11 = 11;
    public static final int KEY_USAGE_12 = 12;
    public static final int KEY_USAGE_13 = 13;
    public static final int KEY_USAGE_14 = 14;

    public static final int KEY_USAGE_15 = 15;
    public static final int KEY_USAGE_16 = 16;

    public static final int KEY_USAGE_17 = 17;

    public static final int KEY_USAGE_18 = 18;
    public static final int KEY_USAGE_19 = 19;
    public static final int KEY_USAGE_20 = 20;
    public static final int KEY_USAGE_21 = 21;
    public static final int KEY_USAGE_22 = 22;

    public static final int KEY_USAGE_23 = 23;

    public static final int KEY_USAGE_24 = 24;

    private static final int MAX_KEY_BYTES = 24;

    public static final byte UNUSED_MARKER = (byte) 0x99;

    // Last byte of the derivation constant for the encryption and the integrity key.
    public static final byte ENCRYPTION_USAGE = (byte) 0xAA;
    /**
     * For usage 3 the constants are 00 00 00 03 AA for the encryption key and 00 00 00 03 55 for
     * the integrity key.
     */
    public static final byte INTEGRITY_USAGE = (byte) 0x55;

    /**
     * 24 bytes hold three 8-byte DES keys, each carrying 7 bytes of key material, which gives the
     * 21-byte SEED_LENGTH that expandKey widens.
     */
    public static final int KEY_LENGTH    = 24;
    public static final int SEED_LENGTH   = 21;
    /**
     * Random prefix of one cipher block, added before the plain text on encryption and removed
     * after decryption.
     */
    public static final int CONFOUNDER_LENGTH = 8;
    /**
     * Length of the MAC trailer appended to every ciphertext; hmacSha1 rejects any other output
     * length and decryptMessage rejects inputs shorter than it.
     */
    public static final int HMAC_LENGTH   = 20;

    // empty byte[]
    private static final byte[]  EMPTY_BYTES = new byte[] {};

    // zero IV used when no ivec is given
    private static final byte[] ZERO_IV =
        {0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};

    // Key recovered by the last decryption
    private byte[] key = null;

    // Debugging support.
    private static boolean debugEnabled =
        Boolean.getBoolean(decodeString(""));
    private static HexDumpEncoder hexEncoder = new HexDumpEncoder();    
    private static String logPrefix = decodeString("");

    public int getBlockSize() {
        return 16;
    }

    /**
     * Returns the plain text kept by the last successful decryptMessage on this instance, not
     * anything derived from the argument; it is null before any decryption, and it still holds the
     * zero padding added on encryption because only the confounder is removed.
     */
    public final byte[] extractPlainText(final byte[] cipher) {
        // the parameter is ignored
        return key;
    }

    public int getConfounderSize() {
        return CONFOUNDER_LENGTH;
    }

    public int getMinPadSize() {
        return 0;
    }

    public int getCipherBlockSize() {
        return 8;
    }

   public byte[] encryptRaw(final byte[] data, final int keyId) throws KrbCryptoException {
        return null;
    }

    public int getVariableSize() {
        return -1;
    }

    public int getChecksumSize() {
        return -1;
    }

    public int getChecksumLength() {
        return HMAC_LENGTH;
    }

    public int getKeySize() {
        return KEY_LENGTH;
    }

    public final byte[] encryptWithState(final byte[] encKey, final byte[] plainText, final byte[] ivec)
        throws KrbCryptoException {
    	// not supported
    	ErrorMessages.throwUnsupportedOperationException(decodeString(""));
        return null;
    }

    public final void validate(final byte[] plainText, final byte[] key, final byte[] oldState)
        throws KrbApErrException, KrbCryptoException {
    	// not supported
    	ErrorMessages.throwUnsupportedOperationException(decodeString(""));
    }
    
    public final byte[] computeChecksum(final byte[] key, final byte[] plainText)
        throws KrbCryptoException {
    	// not supported
    	ErrorMessages.throwUnsupportedOperationException(decodeString(""));
        return null;
    }

    public final void verifyChecksum(final byte[] key, final byte[] cipherText)
        throws KrbApErrException, KrbCryptoException {
    	// not supported
    	ErrorMessages.throwUnsupportedOperationException(decodeString(""));
    }

    public final void decrypt(final byte[] cipherText, final byte[] baseKey, final int usage)
        throws KrbApErrException, KrbCryptoException {
        // A null ivec makes decryptMessage fall back to the zero IV.
        decryptMessage(cipherText, baseKey, null, usage);
    }

    public final void decryptMessage(final byte[] cipherText, final byte[] baseKey, final byte[] ivec,
        final int usage) throws KrbApErrException, KrbCryptoException {
        byte[] encryptKey = null;
        byte[] hmacKey = null;

        if (debugEnabled) {
            System.out.println(logPrefix + decodeString("") + usage);
        }

        // error checking
        checkArguments(cipherText, baseKey, ivec, usage);

        // Integrity check
        if (cipherText.length < HMAC_LENGTH) {
            // An input shorter than the trailer cannot hold a MAC, so it is refused before any key
            // is derived.
            ErrorMessages.throwIllegalArgumentException(decodeString(""));
        }

        // use a zero IV when none is given
        byte[] iv = ivec;
        if (iv == null) {
            iv = ZERO_IV;
        }

        try {
            // derive the encryption key from the base key and the usage
            byte[] msgUsage = new byte[5];
            // Fills bytes 0 to 3 with the usage; byte 4 is set to the encryption or integrity tag
            // just before each deriveKey call, so the same buffer serves both derivations in turn.
            writeIntBigEndian(usage, msgUsage);
            // Worked example: a 44-byte input gives length 24, so bytes 0 to 23 are decrypted and
            // bytes 24 to 43 are taken as the MAC.
            int length = cipherText.length - HMAC_LENGTH;

            byte[] cipherTextExceptHMAC = new byte[length];
            System.arraycopy(cipherText, 0, cipherTextExceptHMAC, 0, length);

            msgUsage[msgUsage.length - 1] = ENCRYPTION_USAGE;
            encryptKey = deriveKey(baseKey, msgUsage);

            // decrypt it
            byte[] plainText = desCbcCrypt(cipherTextExceptHMAC, iv, encryptKey, DECRYPT_MODE);

            // extract HMAC
            byte[] hmac = new byte[HMAC_LENGTH];
            System.arraycopy(cipherText, length, hmac, 0, HMAC_LENGTH);

            // derive the integrity key for the HMAC
            msgUsage[msgUsage.length - 1] = INTEGRITY_USAGE;
            hmacKey = deriveKey(baseKey, msgUsage);

            // Compute the HMAC from the plain text
            byte[] computedHMAC = hmacSha1(plainText, hmacKey);

            // Validate the HMAC
            boolean isHMACValid = MessageDigest.isEqual(computedHMAC, hmac);
            // The MAC covers the whole decrypted buffer including confounder and padding, matching
            // what encrypt fed to hmacSha1; a mismatch raises code 31 before any plain text is
            // stored.
            if (!isHMACValid) {
                if (debugEnabled) {
                    System.out.println(logPrefix + decodeString(""));
                    System.out.println(logPrefix + decodeString("") + new HexDumpEncoder().encodeBuffer(hmac));
                }
                // integrity check failed
                throw new KrbApErrException(31);
            }

            // Strip the leading confounder
            if (plainText.length < CONFOUNDER_LENGTH) {
                // A buffer that passed the MAC check but is shorter than 8 bytes has no room for a
                // confounder, so it is reported with the same code 31.
                throw new KrbApErrException(31, decodeString(""), null);
            }
            // Example: 24 decrypted bytes yield a 16-byte result copied from offset 8; the field
            // is only replaced after the MAC has matched.
            byte[] ret = new byte[plainText.length - CONFOUNDER_LENGTH];
            System.arraycopy(plainText, CONFOUNDER_LENGTH, ret, 0, ret.length);
            key = ret;
            if (debugEnabled) {
                System.out.println(logPrefix + decodeString("") + key.length);
            }
        } catch (KrbCryptoException krbCryptoexception) {
            // A KrbCryptoException from the helpers passes through unchanged; any other exception
            // reaching the next handler is wrapped with its text.
            throw krbCryptoexception;
        } catch (Exception exception) {
            throw new KrbCryptoException(exception.toString(), true);
        } finally {
            // Runs on every exit, failures included, so the derived keys do not outlive the call;
            // baseKey belongs to the caller and is left as is.
            if (encryptKey != null) {
                Arrays.fill(encryptKey, (byte) 0);
            }
            if (hmacKey != null) {
                Arrays.fill(hmacKey, (byte) 0);
            }
        }
    }

    public final byte[] encrypt(final byte[] plainText, final byte[] baseKey, final int usage)
        throws KrbCryptoException {
        // A null ivec selects the zero IV, as in decrypt.
        return encrypt(plainText, baseKey, null, usage);
    }

    public final byte[] encrypt(final byte[] plainText, final byte[] baseKey, final byte[] ivec,
        final int usage) throws KrbCryptoException {
        byte[] encryptedData = null;
        byte[] encryptKey = null;
        byte[] hmacKey = null;

        if (debugEnabled) {
            System.out.println(logPrefix + decodeString("") + usage);
        }

        // parameter sanity check
        checkArguments(plainText, baseKey, ivec, usage);

        // use a zero IV when none is given
        byte[] iv = ivec;
        if (iv == null) {
            iv = ZERO_IV;
        }

        try {
            // derive the encryption and integrity keys from the base key and the usage
            byte[] msgUsage = new byte[5];
            writeIntBigEndian(usage, msgUsage);
            msgUsage[msgUsage.length - 1] = ENCRYPTION_USAGE;
            encryptKey = deriveKey(baseKey, msgUsage);
            msgUsage[msgUsage.length - 1] = INTEGRITY_USAGE;
            // The integrity key is derived right after the encryption key from the same buffer,
            // with only its last byte changed.
            hmacKey = deriveKey(baseKey, msgUsage);

            // Zero padding up to a multiple of the cipher block size
            int padSize = 0;
            // Example: 13 bytes give modSize 5 and padSize 3, so with the confounder the buffer is
            // 8 + 13 + 3 = 24 bytes, three cipher blocks; a length already divisible by 8 gets no
            // padding.
            int modSize = plainText.length % 8;
            if (modSize != 0) {
                padSize = 8 - modSize;
            }

            // Builds a buffer composed of the confounder, the plain text and the padding
            byte[] confounder = RandomBytes.generate(CONFOUNDER_LENGTH);
            byte[] data = new byte[confounder.length + plainText.length + padSize];
            System.arraycopy(confounder, 0, data, 0, confounder.length);

            // Append the plain text
            System.arraycopy(plainText, 0, data, confounder.length, plainText.length);
            if (padSize != 0) {
                // The padding is zeros and its length is not recorded anywhere, so decryption
                // returns it along with the plain text.
                Arrays.fill(data, confounder.length + plainText.length, data.length, (byte) 0);
            }

            // Encrypt data
            encryptedData = desCbcCrypt(data, iv, encryptKey, ENCRYPT_MODE);

            // Compute integrity HMAC from the unencrypted data
            byte[] hmac = hmacSha1(data, hmacKey);

            // encrypted data followed by the HMAC
            byte[] retVal = new byte[encryptedData.length + hmac.length];
            // Output layout is ciphertext then MAC, which decryptMessage splits by taking the last
            // HMAC_LENGTH bytes.
            System.arraycopy(encryptedData, 0, retVal, 0, encryptedData.length);
            System.arraycopy(hmac, 0, retVal, encryptedData.length, hmac.length);
            if (debugEnabled) {
                String cipherMessage = hexEncoder.encodeBuffer(retVal);
                System.out.println(logPrefix + decodeString("") + cipherMessage);
            }

            return retVal;
        } catch (KrbCryptoException krbCryptoexception) {
            throw krbCryptoexception;
        } catch (Exception exception) {
            throw new KrbCryptoException(exception.toString(), true);
        } finally {
            // As in decryptMessage, both derived keys are zeroed on every exit path.
            if (encryptKey != null) {
                Arrays.fill(encryptKey, (byte) 0);
            }
            if (hmacKey != null) {
                Arrays.fill(hmacKey, (byte) 0);
            }
        }
    }

    /**
     * Shared precondition check for encrypt and decryptMessage: data and baseKey must be non-null,
     * baseKey exactly 24 bytes, usage at least 1, and ivec either null or one 8-byte block.
     */
    private void checkArguments(final byte[] data, final byte[] baseKey, final byte[] ivec, final int usage)
    {

        if (data == null) {
            ErrorMessages.throwIllegalArgumentException(decodeString(""));
        }
        if (baseKey == null) {
            ErrorMessages.throwIllegalArgumentException(decodeString(""));
        }
        if (baseKey.length != KEY_LENGTH) {
            ErrorMessages.throwIllegalArgumentExceptionWithArgs(decodeString(""), new Integer[] {});
        }

        if (usage < MIN_KEY_USAGE) {
            ErrorMessages.throwIllegalArgumentExceptionWithArgs(decodeString(""), new Integer[] {});
        }

        if (ivec != null && ivec.length != 8) {
            ErrorMessages.throwIllegalArgumentExceptionWithArgs(decodeString(""), new Integer[] {});
        }
    }

    /**
     * Runs the whole buffer through a Cipher whose transformation and key algorithm names come
     * from decodeString, initialised with the given mode, the IV (zero when null) and a fresh
     * SecureRandom; any failure, such as a bad key or data length, is rethrown as
     * KrbCryptoException. deriveKey calls it with one block and a null IV.
     */
    public static final byte[] desCbcCrypt(final byte[] data, final byte[] ivec, final byte[] okey, final int mode)
        throws KrbCryptoException {
        try {
            Cipher cipher = Cipher.getInstance(decodeString(""));
            SecretKeySpec secretKey = new SecretKeySpec(okey, decodeString(""));

            // use a zero IV when none is given
            byte[] iv = ivec;
            if (iv == null) {
                iv = ZERO_IV;
            }

            cipher.init(mode, secretKey, new IvParameterSpec(iv), new SecureRandom());
            byte[] ret = cipher.doFinal(data);

            if (debugEnabled) {
                System.out.println(logPrefix + decodeString("") + ret.length);
            }

            return ret;
        } catch (Exception exception) {
            throw new KrbCryptoException(exception.toString(), true);
        }
    }

    /**
     * Computes a MAC over data with the algorithm named by decodeString and insists on a 20-byte
     * result, which encrypt appends and decryptMessage compares; provider failures are wrapped in
     * KrbCryptoException.
     */
    static final byte[] hmacSha1(final byte[] data, final byte[] okey) throws KrbCryptoException {
        final int expectedOutputLengthInBytes = 20;
    	byte[] retval = null;

        try {
            Mac hmacAlgo = Mac.getInstance(decodeString(""));
            hmacAlgo.init(new SecretKeySpec(okey, decodeString("")));

            hmacAlgo.update(data);
            retval = hmacAlgo.doFinal();
        } catch (Exception exception) {
            throw new KrbCryptoException(exception.toString(), true);
        }
        
        // ensure output is 160 bits
        if ( retval.length != expectedOutputLengthInBytes) {
        	throw new KrbCryptoException(decodeString(""),
        			new Integer[] {new Integer(retval.length), new Integer(expectedOutputLengthInBytes)});
        }
        
        if (debugEnabled) {
            String msg = hexEncoder.encodeBuffer(retval);
            System.out.println(logPrefix + decodeString("") + msg);
        }
        return retval;
    }

     // write the bytes of the given integer into the given buffer in big endian byte order.
    static final void writeIntBigEndian(final int val, final byte[] buffer) {
        // Only the first four bytes are written, so callers may pass a longer buffer, as the
        // 5-byte usage constant does; for example 3 becomes 00 00 00 03.
        buffer[0] = (byte) (val >>> 24);
        buffer[1] = (byte) (val >>> 16);
        buffer[2] = (byte) (val >>> 8);
        buffer[3] = (byte) val;
    }

    /**
     * Same big-endian layout as writeIntBigEndian but in a fresh 4-byte array; since 4 is not 8,
     * deriveKey folds the result.
     */
    private static final byte[] intToBytes(final int value) {
        byte[] retval = new byte[4];
        retval[0] = (byte) (value >>> 24);
        retval[1] = (byte) (value >>> 16);
        retval[2] = (byte) (value >>> 8);
        retval[3] = (byte) value;
        return retval;
    }

    /*
     * Creates a DES3 key from a string: the string is n-folded to 21 bytes, expanded to a 24 byte key
     * and then run through the key derivation with an empty constant.
     */
    public static final byte[] stringToKey(final String str) throws KrbCryptoException {
        // input sanity check
        if (str == null) {
            ErrorMessages.throwIllegalArgumentException(decodeString(""));
        }

        // Folds to exactly SEED_LENGTH bytes because expandKey rejects any other length.
        NFold nfold = new NFold(str);
        byte[] nFoldedKey = nfold.nFold(SEED_LENGTH); // 21 bytes

        nFoldedKey = deriveKey(expandKey(nFoldedKey), EMPTY_BYTES);
        return nFoldedKey;
    }

    /*
     * Creates a DES3 key from the concatenation of both strings, or from the first one alone when the
     * second is null.
     */
    public static final byte[] stringToKeyWithSalt(final String realm, final String clientPrincipal)
        throws KrbCryptoException {
        // No separator is added, so realm "AB" with principal "C" gives the same key as realm "A"
        // with principal "BC", or realm "ABC" with a null principal.
        if (clientPrincipal != null) {
            String user = realm + clientPrincipal;
            return stringToKey(user);
        }
        return stringToKey(realm);
    }

    /*
     * Derives a key from the given key and the bytes of the given constant.
     */
    public static final byte[] deriveKeyFromString(final byte[] key, final String constant) throws KrbCryptoException {
        if (constant == null) {
            ErrorMessages.throwIllegalArgumentException(decodeString(""));
        }
        byte[] bytes = null;
        try {
            // The charset name comes from decodeString; if it cannot be used, any exception falls
            // back to the platform default charset, which may give different bytes and so a
            // different key.
            bytes = constant.getBytes(decodeString(""));
        } catch (Exception ex) {
            bytes = constant.getBytes();
        }
        return deriveKey(key, bytes);
    }

    public static final byte[] deriveKeyFromInt(final byte[] key, final int intValue) throws KrbCryptoException {
        // Example: 3 becomes 00 00 00 03, four bytes that deriveKey folds to one block.
        return deriveKey(key, intToBytes(intValue));
    }

    public static final byte[] deriveKey(final byte[] initialKey, final byte[] mixinData) throws KrbCryptoException {
        byte[] clearText = null;
        byte[] cipherText = null;

        if (initialKey == null) {
            ErrorMessages.throwIllegalArgumentException(decodeString(""));
        }
        if (mixinData == null) {
            ErrorMessages.throwIllegalArgumentException(decodeString(""));
        }
        // Only a full 24-byte key is accepted because desCbcCrypt uses it directly as the cipher
        // key.
        if (initialKey.length != KEY_LENGTH) {
            ErrorMessages.throwIllegalArgumentExceptionWithArgs(decodeString(""), new Integer[] {});
        }
        if (debugEnabled) {
            System.out.println(logPrefix + decodeString("") + initialKey.length);
            String integritySource = hexEncoder.encodeBuffer(mixinData);
            System.out.println(logPrefix + decodeString("") + integritySource);
        }
        
        byte[] seed = null;
        byte[] output = new byte[SEED_LENGTH];
        // A constant of exactly one block is used as is; any other length, like the 5-byte usage
        // constants, is folded to 8 bytes.
        if (mixinData.length != 8) {
            // fold the constant to one cipher block
            NFold nfold = new NFold(mixinData);
            clearText = nfold.nFold(8);
        } else {
            // The copy lets the loop overwrite and later zero the seed without altering the
            // caller's array.
            clearText = new byte[mixinData.length];
            System.arraycopy(mixinData, 0, clearText, 0, 8);
        }
        seed = clearText;

        int seedAlgorithmBlockSize = 8;

        int destinationPos = 0;

        // encrypt the seed repeatedly, each output block being the next seed, until 21 bytes are filled
        while (destinationPos < SEED_LENGTH) {
            // Each round encrypts the current block with a null IV; worked example: rounds copy 8,
            // 8 and then 5 bytes into offsets 0 to 7, 8 to 15 and 16 to 20, so three encryptions
            // produce the 21 bytes.
            cipherText = desCbcCrypt(seed, null, initialKey, ENCRYPT_MODE);
            int lengthToCopy = SEED_LENGTH - destinationPos;
            if (lengthToCopy > seedAlgorithmBlockSize) {
                System.arraycopy(cipherText, 0, output, destinationPos, seedAlgorithmBlockSize);
                destinationPos += seedAlgorithmBlockSize;
                // Feeding the output back as the next seed makes each round encrypt the previous
                // round's block.
                System.arraycopy(cipherText, 0, seed, 0, seedAlgorithmBlockSize);
            } else {
                System.arraycopy(cipherText, 0, output, destinationPos, SEED_LENGTH - destinationPos);
                destinationPos = SEED_LENGTH;
            }
        }

        // Clears the intermediate seed and the last cipher block before the key is widened and
        // returned.
        Arrays.fill(seed, (byte) 0);
        Arrays.fill(cipherText, (byte) 0);
        // Widens the 21 gathered bytes to the 24-byte key handed to the caller, who then owns it;
        // encrypt and decryptMessage zero theirs in their finally blocks.
        byte[] finalKey = expandKey(output);

        if (debugEnabled) {
            System.out.println(logPrefix + decodeString("")
                               + finalKey.length);
        }

        return finalKey;
    }

    // Expands a 21 byte seed into a 24 byte DES3 key.
    private static final byte[] expandKey(final byte[] key) {
        // one input sanity check
        if (key == null) {
            ErrorMessages.throwIllegalArgumentException(decodeString(""));
        }

        // two byte array sanity check
        if (key.length != SEED_LENGTH) {
            ErrorMessages.throwIllegalArgumentExceptionWithArgs(decodeString(""), new Integer[] {});
        }

        byte[] keyByte = new byte[KEY_LENGTH]; // 24 bytes long

        // expand SEED_LENGTH bytes seed to KEY_LENGTH byte seeds.
        for (int i = 0; i < (KEY_LENGTH / 8); i++) {
            // Worked example: round i = 1 copies seed bytes 7 to 13 into key bytes 8 to 14 and
            // builds byte 15, so three rounds consume all 21 seed bytes.
            System.arraycopy(key, i * 7, keyByte, i * 8, 7);
            // The eighth byte gathers bit 0 of each of the seven copied bytes, shifted into bits 1
            // to 7, so those bits stay in the key before setOddParity is applied to the 8-byte
            // group at offset i * 8.
            keyByte[(i * 8) + 7] = (byte) ((((keyByte[i * 8] & 0xFF) & 0x01) << 1) |
                (((keyByte[(i * 8) + 1] & 0xFF) & 0x01) << 2) |
                (((keyByte[(i * 8) + 2] & 0xFF) & 0x01) << 3) |
                (((keyByte[(i * 8) + 3] & 0xFF) & 0x01) << 4) |
                (((keyByte[(i * 8) + 4] & 0xFF) & 0x01) << 5) |
                (((keyByte[(i * 8) + 5] & 0xFF) & 0x01) << 6) |
                (((keyByte[(i * 8) + 6] & 0xFF) & 0x01) << 7)); // concatenate the
            // next byte
            DesParity.setOddParity(keyByte, i * 8); // set odd parity to the seed
        }
        return keyByte;
    }
    
    // Reverses the XOR masking of constant strings.
    private static String decodeString(String string)
    {  
    	// Each character is XORed with one of five fixed values chosen by its index modulo 5, so
    	// applying the same step twice restores the input.
    	char[] charString = string.toCharArray();
    	final int length = charString.length;
    	int i = 0;
    	while (i < length)
    	{
    		char c = charString[i];
    		switch(i%5)
    		{
    			case 0: c = (char)(c ^ (char)(50));break;
    			case 1: c = (char)(c ^ (char)(2));break;
    			case 2: c = (char)(c ^ (char)(111));break;
    			case 3: c = (char)(c ^ (char)(9));break;
    			default:c = (char)(c ^ (char)(98));
    		}
    		charString[i]=c;
    		i++;
    	}
    	
    	return new String(charString);
    }

}
