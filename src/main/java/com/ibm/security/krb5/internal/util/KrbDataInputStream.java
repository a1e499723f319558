/*
 * Adds readers for unsigned big-endian integers of up to four bytes and for length-prefixed byte
 * blocks and UTF-8 strings. readVersion keeps the format version in a protected field that
 * subclasses can read. Any short read throws EOFException rather than returning a partial value.
 */
package com.ibm.security.krb5.internal.util;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the big-endian fields of the Kerberos credentials cache and key
 * table files.
 */
public class KrbDataInputStream extends FilterInputStream {

    /** The file format version, as read by readVersion(). */
    protected int version;

    public KrbDataInputStream(InputStream in) {
        super(in);
    }

    /**
     * Reads a big-endian unsigned integer of the given number of bytes.
     */
    public int read(int nBytes) throws IOException {
        int value = 0;
        for (int i = 0; i < nBytes; i++) {
            int b = read();
            if (b < 0)
                throw new EOFException();
            // Bytes are shifted in high byte first, so 0x05 0x02 read with nBytes 2 gives 0x0502.
            // With four bytes the top bit lands in the sign, so FF FF FF FF gives -1.
            value = (value << 8) | b;
        }
        return value;
    }

    public int read32() throws IOException {
        return read(4);
    }

    public int read16() throws IOException {
        return read(2);
    }

    /**
     * Reads the 16-bit file format version and keeps it in <code>version</code>.
     */
    public int readVersion() throws IOException {
        version = read(2);
        return version;
    }

    /**
     * Reads data with a 32-bit length before it; null if the length is 0.
     */
    public byte[] readBytes() throws IOException {
        int len = read32();
        // A length with its top bit set reads as negative and is refused here, before it can reach
        // the array allocation.
        if (len < 0)
            throw new IOException("Invalid data length " + len);
        if (len == 0)
            return null;
        byte[] data = new byte[len];
        int off = 0;
        // read may return fewer bytes than asked for, so the loop continues until len bytes have
        // arrived. End of stream partway through throws EOFException.
        while (off < len) {
            int r = read(data, off, len - off);
            if (r < 0)
                throw new EOFException();
            off += r;
        }
        return data;
    }

    /**
     * Reads a UTF-8 string with a 32-bit length before it; null if empty.
     */
    protected String readString() throws IOException {
        byte[] data = readBytes();
        return data == null ? null : new String(data, "UTF-8");
    }
}
