/*
 * Adds big-endian writers of 8, 16 and 32 bits. Each one splits the value into bytes through
 * write(int), which keeps only the low 8 bits.
 */
package com.ibm.security.krb5.internal.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the big-endian fields of the Kerberos credentials cache and key
 * table files.
 */
public class KrbDataOutputStream extends FilterOutputStream {

    /** The file format version written by the subclass. */
    protected int version;

    public KrbDataOutputStream(OutputStream out) {
        super(out);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        // Passes the block straight to the wrapped stream; FilterOutputStream's own version would
        // write it one byte at a time.
        out.write(b, off, len);
    }

    public void write32(int value) throws IOException {
        // The high half goes first, so 0x01020304 goes out as 01 02 03 04.
        write16(value >>> 16);
        write16(value);
    }

    public void write16(int value) throws IOException {
        write(value >>> 8);
        write(value);
    }

    public void write8(int value) throws IOException {
        write(value);
    }

    public void writeVersion(int version) throws IOException {
        write16(version);
    }

    public void writeNameType(int nameType) throws IOException {
        write32(nameType);
    }
}
