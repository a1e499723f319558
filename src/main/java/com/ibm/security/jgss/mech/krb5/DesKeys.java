/*
 * Base class of the Kerberos tokens: each subclass builds its bytes with encode and parses them
 * with decode. The shared static helpers frame a token with the mechanism's header and read it
 * back with an Oid check. They also pack integers in either byte order and turn key bytes into a
 * DES key.
 */
package com.ibm.security.jgss.mech.krb5;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.ietf.jgss.GSSException;

import com.ibm.security.jgss.TokenHeader;

/*
 * Base of the token classes: encode()/decode() as the context calls them,
 * and the byte, integer and key helpers the tokens share.
 */
abstract class DesKeys {

    /* Builds the token bytes. */
    abstract byte [] encode() throws GSSException;

    /* Parses the token bytes into a new token. */
    abstract DesKeys decode() throws GSSException;

    /* Frames the token with the generic token header and this mechanism's OID (RFC 2743 3.1). */
    static byte [] encodeToken(byte [] token) throws GSSException {
        // The result is the token inside a header naming the Kerberos Oid; readTokenBytes reverses
        // it.
        return new TokenHeader(Krb5MechFactory.getKrb5Oid(), token).asn1Encode();
    }

    /* Reads the framed token in len bytes of buf from off. */
    static byte [] readTokenBytes(byte [] buf, int off, int len) throws GSSException {
        return readTokenBytes(new ByteArrayInputStream(buf, off, len));
    }

    /* Reads one framed token of this mechanism and returns the token inside. */
    static byte [] readTokenBytes(InputStream in) throws GSSException {
        TokenHeader header = new TokenHeader(in, true);
        // A token framed for another mechanism is refused with DEFECTIVE_TOKEN.
        if (!header.getMechanism().equals(Krb5MechFactory.getKrb5Oid()))
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
        return header.getMechToken();
    }

    /* The value in length bytes, least significant byte first (RFC 1964). */
    static byte [] intToBytesOfLength(int value, int length) {
        byte [] bytes = new byte [length];
        // Bytes above length are dropped: intToBytesOfLength(0x010203, 2) gives 03 02.
        for (int i = 0; i < length; i++)
            bytes[i] = (byte) (value >>> (8 * i));
        return bytes;
    }

    /* Reads length bytes, least significant byte first. */
    static int bytesToIntOfLength(byte [] bytes, int length) {
        int value = 0;
        // Reads from the last byte back to the first, so 03 02 with length 2 gives 0x0203. With
        // length 4, a set top bit in the last byte gives a negative int.
        for (int i = length - 1; i >= 0; i--)
            value = (value << 8) | (bytes[i] & 0xff);
        return value;
    }

    /* Writes 4 bytes, least significant first, at offset. */
    static void writeIntAt(int value, byte [] buf, int offset) {
        System.arraycopy(intToBytesOfLength(value, 4), 0, buf, offset, 4);
    }

    /* Writes 4 bytes, most significant first, at the start of buf. */
    static void writeInt(int value, byte [] buf) {
        // Big-endian, the opposite order to writeIntAt: 0x01020304 is written 01 02 03 04 here and
        // 04 03 02 01 there; buf needs at least 4 bytes.
        for (int i = 0; i < 4; i++)
            buf[i] = (byte) (value >>> (24 - 8 * i));
    }

    /* Reads the first 4 bytes, most significant first. */
    static int toInt(byte [] bytes) {
        int value = 0;
        for (int i = 0; i < 4; i++)
            value = (value << 8) | (bytes[i] & 0xff);
        return value;
    }

    /* A single-DES key from the first 8 key bytes. */
    static SecretKey toSecretKey(byte [] key) throws GSSException {
        // Key arrays shorter than 8 bytes are refused, and of a longer one only the first 8 bytes
        // are used.
        if (key == null || key.length < 8)
            throw new GSSException(GSSException.DEFECTIVE_CREDENTIAL);
        return new SecretKeySpec(key, 0, 8, "DES");
    }
}
