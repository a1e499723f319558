/*
 * Represents one host address as an address type plus raw bytes. It can be built from an
 * InetAddress, from a type and bytes, or from DER, and it encodes back as a two-field SEQUENCE.
 * equals and hashCode compare by content.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * A host address (RFC 4120 5.2.5): the address type (2 for IPv4, 24 for
 * IPv6) and the address bytes.
 * <xmp>
 * HostAddress ::= SEQUENCE {
 *     addr-type [0] Int32,
 *     address   [1] OCTET STRING
 * }
 * </xmp>
 */
public class HostAddress {

    private int addrType;
    private byte[] address;

    /**
     * The address of the local host.
     */
    public HostAddress() throws UnknownHostException {
        this(InetAddress.getLocalHost());
    }

    public HostAddress(InetAddress inetAddress) {
        // An Inet6Address gives type 24 (16 bytes); any other InetAddress gives type 2 (4 bytes).
        addrType = (inetAddress instanceof Inet6Address) ? 24 : 2;
        address = inetAddress.getAddress();
    }

    public HostAddress(int addrType, byte[] address) {
        this.addrType = addrType;
        // The bytes are cloned, so later changes to the caller's array do not alter this address.
        // A null array throws NullPointerException here.
        this.address = (byte[]) address.clone();
    }

    public HostAddress(DerValue encoding) throws Asn1Exception, IOException {
        DerInputStream in = KrbAsn1.getSequence(encoding, -1);
        addrType = KrbAsn1.getInt(in, 0);
        address = KrbAsn1.getField(in, 1, false).getOctetString();
    }

    public byte[] asn1Encode() throws IOException {
        DerOutputStream out = new DerOutputStream();
        KrbAsn1.putInt(out, 0, addrType);
        DerOutputStream bytes = new DerOutputStream();
        bytes.putOctetString(address);
        KrbAsn1.putField(out, 1, bytes.toByteArray());
        return KrbAsn1.toSequence(out, -1);
    }

    public InetAddress getInetAddress() throws UnknownHostException {
        // Builds the InetAddress from the bytes alone and ignores addrType. Bytes of a length
        // other than 4 or 16 make it throw UnknownHostException.
        return InetAddress.getByAddress(address);
    }

    public boolean equals(Object o) {
        return (o instanceof HostAddress) && addrType == ((HostAddress) o).addrType
                && Arrays.equals(address, ((HostAddress) o).address);
    }

    /**
     * Hashes only the bytes. Objects that are equal under equals also have equal bytes, so the
     * hash stays consistent with equals.
     */
    public int hashCode() {
        return Arrays.hashCode(address);
    }
}
