/*
 * Builds DER encodings in memory. Each put method turns a Java value into contents and passes it
 * to write(byte, byte[]), which adds the tag and the length. Nested values are built in a separate
 * DerOutputStream and wrapped with write(byte, DerOutputStream), and toByteArray then gives the
 * finished bytes.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Date;

/**
 * Collects DER encoded values (X.690, definite lengths).
 */
public class DerOutputStream extends ByteArrayOutputStream {

    /**
     * Writes a value: the tag, the DER length and the contents.
     */
    public void write(byte tag, byte[] contents) throws IOException {
        write(tag);
        int len = contents.length;
        if (len > 0x7f) {
            // Lengths up to 127 take one byte. Longer lengths take 0x80 plus the count of length
            // bytes, then the length big-endian; for example, 300 gives n = 2 and the bytes 82 01
            // 2C. ByteArrayOutputStream.write(int) keeps only the low 8 bits, so each shift needs
            // no mask.
            int n = len > 0xffffff ? 4 : len > 0xffff ? 3 : len > 0xff ? 2 : 1;
            write(0x80 | n);
            for (int i = n - 1; i >= 0; i--)
                write(len >>> (8 * i));
        } else {
            write(len);
        }
        write(contents, 0, len);
    }

    /**
     * Writes a value whose contents are the values already in <code>contents</code>.
     */
    public void write(byte tag, DerOutputStream contents) throws IOException {
        write(tag, contents.toByteArray());
    }

    public void putInteger(BigInteger value) throws IOException {
        // BigInteger.toByteArray gives the minimal two's-complement form that DER requires for
        // INTEGER.
        write(DerValue.tag_Integer, value.toByteArray());
    }

    public void putOctetString(byte[] value) throws IOException {
        write(DerValue.tag_OctetString, value);
    }

    public void putGeneralString(String value) throws IOException {
        write(DerValue.tag_GeneralString, value.getBytes("UTF-8"));
    }

    /**
     * Writes a GeneralizedTime of the form YYYYMMDDHHMMSSZ.
     */
    public void putGeneralizedTime(Date time) throws IOException {
        write(DerValue.tag_GeneralizedTime,
              DerValue.timeFormat().format(time).getBytes("US-ASCII"));
    }

    /**
     * Writes a BIT STRING; element 0 is the first (most significant) bit.
     */
    public void putBitString(boolean[] bits) throws IOException {
        byte[] contents = new byte[1 + (bits.length + 7) / 8];
        // The first contents byte counts the unused bits in the last byte. Ten bits need 2 bytes,
        // so the count is 16 - 10 = 6; an empty array gives the single byte 0.
        contents[0] = (byte) ((contents.length - 1) * 8 - bits.length);
        // Bit i goes into byte 1 + i/8 under the mask 0x80 >> (i % 8), so bit 9 sets 0x40 in the
        // second data byte.
        for (int i = 0; i < bits.length; i++)
            if (bits[i])
                contents[1 + i / 8] |= 0x80 >> (i % 8);
        write(DerValue.tag_BitString, contents);
    }
}
