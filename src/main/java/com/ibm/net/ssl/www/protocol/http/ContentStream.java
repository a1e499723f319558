/*
 * Reads pass through to in but never go past length bytes, so the bytes after the body stay in the
 * connection's stream.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * A response body of known length, read from the connection's stream;
 * closing it closes that stream. parseResponse hands the length on in the
 * ResourceInfo through setExpiry, which keeps it in expires.
 */
class ContentStream extends InputStream {

    InputStream in;
    ResourceInfo key;
    int length;
    int position;
    boolean closed;

    ContentStream(InputStream in, ResourceInfo key) {
        this.in = in;
        this.key = key;
        length = key.expires;
    }

    public int read() throws IOException {
        byte b[] = new byte[1];
        // A single-byte read that gets 0 or -1 is reported as end of stream.
        return (read(b, 0, 1) <= 0) ? -1 : (b[0] & 0xff);
    }

    public int read(byte b[], int off, int len) throws IOException {
        if (closed)
            throw new IOException("Stream closed");
        if (position >= length)
            return -1;
        // Asks for no more than what is left: with length 10, position 8 and len 100, in is asked
        // for 2 bytes.
        int n = in.read(b, off, Math.min(len, length - position));
        // A -1 from in leaves position as is.
        if (n > 0)
            position += n;
        return n;
    }

    public int available() throws IOException {
        if (closed)
            return 0;
        return Math.min(in.available(), length - position);
    }

    public void close() throws IOException {
        // A second close does nothing.
        if (!closed) {
            closed = true;
            in.close();
        }
    }
}
