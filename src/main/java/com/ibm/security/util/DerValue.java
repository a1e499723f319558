/*
 * Parses one DER value from a stream into a single tag octet and a contents array, then decodes
 * the contents on request after checkTag confirms the expected tag. Constructed values are walked
 * through getData. getData hands out one DerInputStream per value, so each call continues where
 * the last one stopped. toByteArray re-encodes through DerOutputStream, which uses the same tag
 * constants and timeFormat, so reading and writing agree on tags and times.
 */
package com.ibm.security.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * One DER encoded value (X.690): a tag and its contents, read with a
 * definite length.
 */
public class DerValue {

    static final byte tag_Integer = 0x02;
    static final byte tag_BitString = 0x03;
    static final byte tag_OctetString = 0x04;
    static final byte tag_GeneralizedTime = 0x18;
    static final byte tag_GeneralString = 0x1B;

    private byte tag;
    private byte[] data;
    private DerInputStream stream;

    /**
     * Reads the first DER value of the given bytes; bytes after it are ignored.
     */
    public DerValue(byte[] encoding) throws IOException {
        this(new ByteArrayInputStream(encoding));
    }

    /**
     * Reads one DER value (tag, length, contents) from the stream.
     */
    public DerValue(InputStream in) throws IOException {
        int t = in.read();
        // The first length octet is either the length itself (0 to 127) or 0x80 plus the number of
        // length octets that follow.
        int len = in.read();
        if (t < 0 || len < 0)
            throw new IOException("DER value truncated");
        tag = (byte) t;
        if (len > 0x7f) {
            int n = len & 0x7f;
            // n = 0 is the indefinite form, which DER forbids, and more than 4 octets cannot fit
            // in an int.
            if (n == 0 || n > 4)
                throw new IOException("Unsupported DER length encoding");
            len = 0;
            for (int i = 0; i < n; i++) {
                int b = in.read();
                if (b < 0)
                    throw new IOException("DER value truncated");
                len = (len << 8) | b;
            }
            // Four octets with the top bit set shift into a negative int, which is refused here.
            if (len < 0)
                throw new IOException("DER length too large");
        }
        // The contents are gathered in 1024-byte chunks, so a large declared length allocates
        // nothing up front. A truncated stream fails with IOException as soon as it ends.
        ByteArrayOutputStream contents = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        while (len > 0) {
            int r = in.read(chunk, 0, Math.min(len, chunk.length));
            if (r < 0)
                throw new IOException("DER value truncated");
            contents.write(chunk, 0, r);
            len -= r;
        }
        data = contents.toByteArray();
    }

    /**
     * Returns the tag octet for a tag class (0x00, 0x40, 0x80 or 0xC0),
     * the constructed flag and a tag number below 31.
     */
    public static byte createTag(byte tagClass, boolean constructed, byte number) {
        // For example, the context class 0x80, constructed, with number 1 gives 0xA1.
        return (byte) (tagClass | (constructed ? 0x20 : 0) | number);
    }

    public byte getTag() {
        return tag;
    }

    /**
     * Returns the contents as a stream of DER values; each call returns the
     * same stream, so successive reads move through the contents.
     */
    public DerInputStream getData() {
        if (stream == null)
            stream = new DerInputStream(data);
        return stream;
    }

    /**
     * Returns the whole encoding: tag, length and contents.
     */
    public byte[] toByteArray() throws IOException {
        DerOutputStream out = new DerOutputStream();
        // The length is written in minimal form, so a value read with a longer long-form length
        // re-encodes to different bytes.
        out.write(tag, data);
        return out.toByteArray();
    }

    public BigInteger getBigInteger() throws IOException {
        checkTag(tag_Integer);
        if (data.length == 0)
            throw new IOException("Empty DER integer");
        // The contents are read as two's complement, so 00 80 gives 128 and 80 gives -128.
        return new BigInteger(data);
    }

    public byte[] getOctetString() throws IOException {
        checkTag(tag_OctetString);
        // This returns a copy, so the caller cannot change this value's contents.
        return (byte[]) data.clone();
    }

    public String getGeneralString() throws IOException {
        checkTag(tag_GeneralString);
        return new String(data, "UTF-8");
    }

    /**
     * Reads a GeneralizedTime of the form YYYYMMDDHHMMSSZ.
     */
    public Date getGeneralizedTime() throws IOException {
        checkTag(tag_GeneralizedTime);
        try {
            return timeFormat().parse(new String(data, "US-ASCII"));
        } catch (ParseException e) {
            throw new IOException("Bad DER GeneralizedTime");
        }
    }

    /**
     * Reads a BIT STRING; element 0 is the first (most significant) bit.
     */
    public boolean[] getBitString() throws IOException {
        checkTag(tag_BitString);
        if (data.length == 0 || (data[0] & 0xff) > 7)
            throw new IOException("Bad DER bit string");
        // For example, contents 06 C0 40 give (3 - 1) * 8 - 6 = 10 bits, with bits 0, 1 and 9 set.
        boolean[] bits = new boolean[(data.length - 1) * 8 - data[0]];
        for (int i = 0; i < bits.length; i++)
            bits[i] = (data[1 + i / 8] & (0x80 >> (i % 8))) != 0;
        return bits;
    }

    static SimpleDateFormat timeFormat() {
        // A new formatter is made per call, so no SimpleDateFormat, which is not thread-safe, is
        // shared between threads. Strict parsing in UTC rejects values such as month 13 or a time
        // without the trailing Z.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        return format;
    }

    private void checkTag(byte expected) throws IOException {
        if (tag != expected)
            throw new IOException("Unexpected DER tag " + (tag & 0xff));
    }
}
