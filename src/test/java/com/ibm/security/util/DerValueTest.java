/*
 * Builds a DER SEQUENCE of three context-tagged fields by hand: an INTEGER, a BitFlags value and a
 * 300-byte OCTET STRING. It parses the SEQUENCE back field by field and re-encodes it unchanged. A
 * second test feeds short, cut-off, indefinite-length and wrongly tagged encodings and expects
 * IOException for each.
 */
package com.ibm.security.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.krb5.internal.util.BitFlags;

import java.io.IOException;
import java.math.BigInteger;

import org.junit.Test;

public class DerValueTest {

    /**
     * Builds a context-specific constructed tag; for n = 0 this is 0xA0, as the parse asserts.
     */
    private static byte context(int n) {
        return DerValue.createTag((byte) 0x80, true, (byte) n);
    }

    @Test
    public void nestedSequenceRoundTrip() throws IOException {
        byte[] cipher = new byte[300];
        cipher[299] = 7;
        BitFlags options = new BitFlags();
        options.set(1, true);
        options.set(8, true);
        DerOutputStream seq = new DerOutputStream();
        DerOutputStream field = new DerOutputStream();
        // -129 needs two bytes in two's complement, 0xFF 0x7F.
        field.putInteger(BigInteger.valueOf(-129));
        seq.write(context(0), field);
        seq.write(context(1), options.asn1Encode());
        field = new DerOutputStream();
        field.putOctetString(cipher);
        seq.write(context(2), field);
        DerOutputStream out = new DerOutputStream();
        out.write((byte) 0x30, seq);
        byte[] encoding = out.toByteArray();
        // The 300-byte octet string pushes the sequence past 255 content bytes, so its length uses
        // the 0x82 form, with two length bytes following.
        assertEquals(0x82, encoding[1] & 0xff);

        DerValue der = new DerValue(encoding);
        assertEquals(0x30, der.getTag());
        // getData returns the same stream on each call, so successive reads move through the
        // fields in order.
        DerValue f0 = der.getData().getDerValue();
        assertEquals((byte) 0xA0, f0.getTag());
        assertEquals(BigInteger.valueOf(-129), f0.getData().getBigInteger());
        // peekByte does not consume, so the next getDerValue still starts at field [1].
        assertEquals(0xA1, der.getData().peekByte());
        DerValue flags = der.getData().getDerValue().getData().getDerValue();
        // These bytes are a BIT STRING of length 5 with no unused bits, then 32 flag bits counted
        // from the top: bit 1 is 0x40 in the first byte and bit 8 is 0x80 in the second.
        assertArrayEquals(new byte[] {3, 5, 0, 0x40, (byte) 0x80, 0, 0}, flags.toByteArray());
        BitFlags parsed = new BitFlags(flags);
        assertTrue(parsed.get(1) && parsed.get(8));
        assertFalse(parsed.get(2));
        assertArrayEquals(cipher, der.getData().getDerValue().getData().getOctetString());
        assertEquals(0, der.getData().available());
        assertArrayEquals(encoding, der.toByteArray());
    }

    @Test
    public void malformedEncodingRejected() {
        byte[][] bad = {
            {0x30, 0x05, 0x02, 0x01, 0x01},      // contents shorter than the length
            {0x04, (byte) 0x82, 0x01},           // length bytes cut off
            {0x30, (byte) 0x80, 0x00, 0x00}      // indefinite length
        };
        for (int i = 0; i < bad.length; i++) {
            try {
                new DerValue(bad[i]).getData().getBigInteger();
                fail("accepted encoding " + i);
            } catch (IOException expected) {
            }
        }
        try {
            new DerInputStream(new byte[] {0x02, 0x01, 0x05}).getOctetString();
            fail("read an INTEGER as OCTET STRING");
        } catch (IOException expected) {
        }
    }
}
