/*
 * Holds one keytab key in memory and derives values from it. getKey wraps the raw bytes, key type
 * and key version in a new EncryptionKey on every call. getKeyString renders the bytes as hex, and
 * entryLength sizes the record so that a writer can put the length in front of it. StreamKeyTab
 * reads the fields directly when it matches and replaces keys.
 */
package com.ibm.security.krb5.internal.ktab;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.KerberosTime;

/**
 * One key of a keytab: the service principal, the time stamp, the key
 * version number, the key type and the key bytes.
 */
public class KeyTabEntry implements KeyTabConstants {

    PrincipalName service;
    KerberosTime timestamp;
    int keyVersion;
    int keyType;
    byte[] keyData;

    public KeyTabEntry(PrincipalName service, Realm realm, KerberosTime timestamp,
                       int keyVersion, int keyType, byte[] keyData) {
        this.service = service;
        this.timestamp = timestamp;
        this.keyVersion = keyVersion;
        this.keyType = keyType;
        this.keyData = keyData;
    }

    public PrincipalName getService() {
        return service;
    }

    public EncryptionKey getKey() {
        return new EncryptionKey(keyData, keyType, new Integer(keyVersion));
    }

    public int getKeyVersion() {
        return keyVersion;
    }

    public int getKeyType() {
        return keyType;
    }

    public KerberosTime getTimeStamp() {
        return timestamp;
    }

    /**
     * Returns the key bytes in hexadecimal.
     */
    public String getKeyString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < keyData.length; i++) {
            // Each byte gives two lowercase hex digits, high nibble first. Masking with 0x0f
            // undoes sign extension, so (byte)0xF3 yields "f3" and 0x0A yields "0a".
            sb.append(Integer.toHexString((keyData[i] >> 4) & 0x0f));
            sb.append(Integer.toHexString(keyData[i] & 0x0f));
        }
        return sb.toString();
    }

    /**
     * Returns the length of the entry as KeyTabOutputStream writes it
     * (version 0x0502), without its own length field.
     */
    public int entryLength() {
        String[] names = service.getNameStrings();
        // The record starts with the 16-bit component count, then the 16-bit realm length and the
        // realm bytes, and each name component adds its own 16-bit length. For realm "EX.COM", one
        // component "host" and a 16-byte key the total is 2+2+6, plus 2+4, plus 4+4+1+2+2+16,
        // which gives 45.
        int length = 2 + 2 + service.getRealmString().getBytes().length;
        for (int i = 0; i < names.length; i++) {
            length += 2 + names[i].getBytes().length;
        }
        // name type, time stamp, key version, key type, key length
        return length + 4 + 4 + 1 + 2 + 2 + keyData.length;
    }
}
