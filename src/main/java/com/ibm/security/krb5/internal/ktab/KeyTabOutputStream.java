/*
 * Writes a keytab: writeHeader emits the version, then each writeEntry emits one entry in the same
 * field order KeyTabInputStream.readEntry reads. The version chosen at construction, 1282 by
 * default, decides whether the realm is counted among the components and whether a name type is
 * written. Realm and name strings are written as a 16-bit length followed by bytes in the charset
 * named by decodeString, falling back to the platform default when that charset is unsupported.
 */
package com.ibm.security.krb5.internal.ktab;

import com.ibm.security.krb5.internal.util.KrbDataOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class KeyTabOutputStream extends KrbDataOutputStream implements KeyTabConstants {

    protected int keyTabVersion = 1282;
    private byte buffer[];
    private int entryLength;
    private KeyTabEntry currentEntry;

    public KeyTabOutputStream(OutputStream outputStream) {
        super(outputStream);
        // The inherited version field, not keyTabVersion, is what writeHeader and writeEntry
        // consult.
        this.version = keyTabVersion;
    }

    public KeyTabOutputStream(OutputStream outputStream, int version) {
        super(outputStream);
        this.version = version;
    }

    public void writeHeader() throws IOException {
        writeVersion(version);
    }

    public void writeEntry(KeyTabEntry entry) throws IOException {
        // entryLength() counts the name type, which version 0x0501 lacks
        write32(version == 1281 ? entry.entryLength() - 4 : entry.entryLength());
        String nameStrings[] = entry.service.getNameStrings();
        int i = nameStrings.length;
        // version 0x0501 counts the realm among the components
        if (version == 1281)
            write16(i + 1);
        else
            write16(i);
        byte realmStringBytes[] = null;
        try {
            realmStringBytes = entry.service.getRealmString().getBytes(
                    decodeString(""));
        } catch (UnsupportedEncodingException _ex) {
            realmStringBytes = entry.service.getRealmString().getBytes();
        }
        write16(realmStringBytes.length);
        write(realmStringBytes);
        // Each component is encoded twice, once for its length and once for its bytes.
        for (int j = 0; j < i; j++) {
            try {
                write16(nameStrings[j].getBytes(decodeString(""))
                        .length);
                write(nameStrings[j].getBytes(decodeString(""))
                        );
            } catch (UnsupportedEncodingException _ex) {
                write16(nameStrings[j].getBytes().length);
                write(nameStrings[j].getBytes());
            }
        }

        if (version != 1281)
            writeNameType(entry.service.getNameType());
        // Milliseconds become whole seconds, truncated to 32 bits.
        write32((int) (entry.timestamp.getTime() / 1000L));
        // The key version goes out as a single byte, which the reader takes back as unsigned.
        write8(entry.keyVersion);
        write16(entry.keyType);
        write16(entry.keyData.length);
        write(entry.keyData
                );
    }

    // XOR-decodes an obfuscated string constant
    private static String decodeString(String s) {
        char key[] = { '&', 'y', '\002', 'O', '}' };

        char ac[] = s.toCharArray();
        for (int i = 0, j = ac.length; i < j; i++)
            ac[i] = (char) (ac[i] ^ key[i % key.length]);
        final char[] value = ac;
        return new String(value);
    }

}
