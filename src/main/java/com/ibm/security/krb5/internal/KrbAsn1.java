/*
 * Shared helpers that every message class here uses to read and write its DER. Decoding works on a
 * DerInputStream positioned at the fields of a sequence: getSequence strips the optional
 * application tag and the SEQUENCE, then getField, getInt and getInteger each take one explicitly
 * tagged field, so callers must ask for tags in ascending order. Encoding mirrors this: putField
 * and putInt append tagged fields to a buffer, and toSequence wraps them.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The DER framing the Kerberos messages of RFC 4120 share: sequences,
 * optionally under an application tag, of explicitly tagged fields.
 */
public class KrbAsn1 {

    /**
     * Returns the fields of a SEQUENCE, which stands under the application
     * tag <code>appTag</code> unless that is negative.
     */
    public static DerInputStream getSequence(DerValue encoding, int appTag)
            throws Asn1Exception, IOException {
        if (appTag >= 0) {
            // The expected identifier is application class, constructed, with the given number,
            // e.g. [APPLICATION 30] for a KRB-ERROR.
            if (encoding.getTag() != DerValue.createTag((byte) 0x40, true, (byte) appTag))
                throw new Asn1Exception(906);
            encoding = encoding.getData().getDerValue();
        }
        if (encoding.getTag() != 0x30)
            throw new Asn1Exception(906);
        return encoding.getData();
    }

    /**
     * Reads the next field if it has the context tag <code>tag</code> and
     * returns the value inside; returns null for an absent optional field.
     */
    public static DerValue getField(DerInputStream data, int tag, boolean optional)
            throws Asn1Exception, IOException {
        // Masking both sides compares them as unsigned bytes, so a constructed context tag such as
        // [3], 0xA3, which is negative as a Java byte, still matches. Only the next value is
        // looked at, and an absent optional field consumes nothing.
        if (data.available() > 0 && (data.peekByte() & 0xff) ==
                (DerValue.createTag((byte) 0x80, true, (byte) tag) & 0xff))
            return data.getDerValue().getData().getDerValue();
        if (optional)
            return null;
        throw new Asn1Exception(906);
    }

    public static int getInt(DerInputStream data, int tag)
            throws Asn1Exception, IOException {
        return getField(data, tag, false).getBigInteger().intValue();
    }

    /**
     * Reads an optional integer field.
     */
    public static Integer getInteger(DerInputStream data, int tag)
            throws Asn1Exception, IOException {
        DerValue der = getField(data, tag, true);
        return (der == null) ? null : new Integer(der.getBigInteger().intValue());
    }

    /**
     * Writes a field under the context tag <code>tag</code>; a null value
     * (an absent optional field) writes nothing.
     */
    public static void putField(DerOutputStream out, int tag, byte[] value)
            throws IOException {
        // value must already be a complete DER encoding; it becomes the contents of the tagged
        // wrapper.
        if (value != null)
            out.write(DerValue.createTag((byte) 0x80, true, (byte) tag), value);
    }

    public static void putInt(DerOutputStream out, int tag, long value)
            throws IOException {
        DerOutputStream der = new DerOutputStream();
        der.putInteger(java.math.BigInteger.valueOf(value));
        putField(out, tag, der.toByteArray());
    }

    /**
     * Returns the fields as a SEQUENCE, under the application tag
     * <code>appTag</code> unless that is negative.
     */
    public static byte[] toSequence(DerOutputStream fields, int appTag)
            throws IOException {
        DerOutputStream seq = new DerOutputStream();
        seq.write((byte) 0x30, fields);
        if (appTag < 0)
            return seq.toByteArray();
        DerOutputStream app = new DerOutputStream();
        app.write(DerValue.createTag((byte) 0x40, true, (byte) appTag), seq);
        return app.toByteArray();
    }
}
