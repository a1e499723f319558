/*
 * forName fixes the charset once, and convert encodes a whole char array in it.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

/**
 * Encodes characters to bytes in a named charset.
 */
class CharsetConverter {

    private Charset charset;

    private CharsetConverter(Charset charset) {
        this.charset = charset;
    }

    // Throws IllegalArgumentException for a bad or unknown charset name.
    static CharsetConverter forName(String name) {
        return new CharsetConverter(Charset.forName(name));
    }

    byte[] convert(char[] chars) {
        // Charset.encode replaces characters the charset cannot map, so 'é' in US-ASCII becomes
        // '?'.
        ByteBuffer bb = charset.encode(CharBuffer.wrap(chars));
        // The returned buffer may be larger than its content, so only the remaining bytes are
        // copied.
        byte[] b = new byte[bb.remaining()];
        bb.get(b);
        return b;
    }
}
