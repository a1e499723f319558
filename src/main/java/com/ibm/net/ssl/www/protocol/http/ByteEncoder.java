/*
 * Uses the basic encoder, which pads and adds no line breaks; the bytes "a:b" give "YTpi".
 */
package com.ibm.net.ssl.www.protocol.http;

import java.util.Base64;

/**
 * Base64 text (RFC 2045) of binary data, as carried in a Basic
 * credentials header.
 */
class ByteEncoder {

    String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
