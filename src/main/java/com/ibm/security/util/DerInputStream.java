/*
 * Wraps a byte array so that DerValue(InputStream) can read from it. Each get method parses one
 * whole value at the current position and then checks its tag, so calls must follow the order of
 * the values in the data.
 */
package com.ibm.security.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;

/**
 * Reads DER values one after another from a byte array.
 */
public class DerInputStream extends ByteArrayInputStream {

    public DerInputStream(byte[] data) {
        super(data);
    }

    public DerValue getDerValue() throws IOException {
        return new DerValue(this);
    }

    public BigInteger getBigInteger() throws IOException {
        return getDerValue().getBigInteger();
    }

    public byte[] getOctetString() throws IOException {
        return getDerValue().getOctetString();
    }

    public String getGeneralString() throws IOException {
        return getDerValue().getGeneralString();
    }

    /**
     * Returns the next byte (the tag of the next value) without reading it.
     */
    public int peekByte() throws IOException {
        if (pos >= count)
            throw new IOException("No more DER data");
        // This reads ByteArrayInputStream's protected buf, pos and count directly, so the position
        // does not move.
        return buf[pos] & 0xff;
    }
}
