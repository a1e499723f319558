/*
 * Keeps Kerberos flags as a boolean array of at least 32 elements. The flags are built from an
 * array or a DER BIT STRING, read and changed by index, and encoded with
 * DerOutputStream.putBitString, so the encoding always carries at least 32 bits.
 */
package com.ibm.security.krb5.internal.util;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * A Kerberos bit string (KerberosFlags, RFC 4120 5.2.8): bit 0 is the
 * first, most significant bit. Bits beyond the length read as unset.
 */
public class BitFlags {

    private boolean[] bits;

    /**
     * An empty bit string of the minimum Kerberos size, 32 bits.
     */
    public BitFlags() {
        bits = new boolean[32];
    }

    public BitFlags(boolean[] flags) {
        // Shorter input is padded with false, so a 5-element array yields 32 flags; a 40-element
        // array keeps all 40.
        bits = new boolean[Math.max(32, flags.length)];
        System.arraycopy(flags, 0, bits, 0, flags.length);
    }

    /**
     * Reads the flags from a DER BIT STRING.
     */
    public BitFlags(DerValue encoding) throws IOException {
        this(encoding.getBitString());
    }

    public boolean get(int index) {
        return index < bits.length && bits[index];
    }

    public void set(int index, boolean value) {
        // Unlike get, an index at or past the length throws ArrayIndexOutOfBoundsException; the
        // array never grows.
        bits[index] = value;
    }

    public boolean[] toBooleanArray() {
        // This returns a copy, so changing the result leaves these flags unchanged.
        return (boolean[]) bits.clone();
    }

    /**
     * Returns the DER BIT STRING of the flags.
     */
    public byte[] asn1Encode() throws IOException {
        DerOutputStream out = new DerOutputStream();
        out.putBitString(bits);
        return out.toByteArray();
    }
}
