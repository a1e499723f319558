/*
 * Round-trips the GSS initial token framing: tag 0x60, a DER length, the mechanism Oid, then the
 * mechanism token. It covers both encoding and parsing, the short and long length forms, and
 * rejection of a wrong tag or a truncated token.
 */
package com.ibm.security.jgss;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;
import org.junit.Test;

public class TokenHeaderTest {

    @Test
    public void framesAndParsesBack() throws GSSException {
        Oid mech = new Oid("1.2.3.4");
        byte[] token = new TokenHeader(mech, new byte[] { 1, 2, 3 }).asn1Encode();
        // Length 8 is the five Oid bytes plus the three token bytes. headerLength gives the full
        // 10 bytes for a 3-byte body.
        assertArrayEquals(new byte[] { 0x60, 8, 6, 3, 42, 3, 4, 1, 2, 3 }, token);
        assertEquals(token.length, TokenHeader.headerLength(mech, 3));

        TokenHeader h = new TokenHeader(new ByteArrayInputStream(token));
        assertEquals(mech, h.getMechanism());
        assertEquals(3, h.getMechTokenLen());
    }

    @Test
    public void longFormLengthAndMechToken() throws GSSException {
        Oid mech = new Oid("1.2.3.4");
        byte[] body = new byte[300];
        Arrays.fill(body, (byte) 7);
        byte[] token = new TokenHeader(mech, body).asn1Encode();
        // The content is 5 + 300 = 305 bytes, more than 127, so the length takes the long form
        // 0x82 plus two bytes, for 1 + 3 + 305 = 309 bytes in all.
        assertEquals(0x82, token[1] & 0xff);
        assertEquals(token.length, TokenHeader.headerLength(mech, 300));
        // Parsed with true, the header also yields the 300-byte mechanism token.
        TokenHeader h = new TokenHeader(token, true);
        assertEquals(300, h.getMechTokenLen());
        assertArrayEquals(body, h.getMechToken());
    }

    @Test
    public void rejectsWrongTagAndShortToken() {
        try {
            // Tag 0x30 in place of 0x60 is DEFECTIVE_TOKEN.
            new TokenHeader(new byte[] { 0x30, 5, 6, 3, 42, 3, 4 });
            fail("wrong tag accepted");
        } catch (GSSException e) {
            assertEquals(GSSException.DEFECTIVE_TOKEN, e.getMajor());
        }
        try {
            // The length claims 9 bytes, but only 6 follow.
            new TokenHeader(new byte[] { 0x60, 9, 6, 3, 42, 3, 4, 1 }, true);
            fail("short token accepted");
        } catch (GSSException e) {
            assertEquals(GSSException.DEFECTIVE_TOKEN, e.getMajor());
        }
    }
}
