/*
 * Wraps an application ChannelBinding and turns it into the checksum's binding field. compute
 * serializes both addresses and the application data with 4-byte little-endian lengths and hashes
 * them with Md5Suite. matches compares that hash with the field a peer sent.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.crypto.Md5Suite;

import java.io.ByteArrayOutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Arrays;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;

/*
 * The application's channel binding and its 16-byte Bnd field of the
 * authenticator checksum: the MD5 hash of the binding (RFC 1964 1.1.1),
 * integers in little-endian order.
 */
class Krb5ChannelBinding {

    private ChannelBinding binding;
    /**
     * Null until compute runs, so getBytes before compute returns null.
     */
    private byte [] bytes = null;

    Krb5ChannelBinding(ChannelBinding binding) {
        this.binding = binding;
    }

    /* The Bnd field when the initiator has no channel binding. */
    static byte [] getNullBindingBytes() {
        // All zero bytes, BINDING_LENGTH of them.
        return new byte [Krb5Token.BINDING_LENGTH];
    }

    void compute() throws GSSException {
        // Any failure, including a null binding, is reported as BAD_BINDINGS with the cause's
        // text.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            writeAddress(out, binding.getInitiatorAddress());
            writeAddress(out, binding.getAcceptorAddress());
            writeData(out, binding.getApplicationData());
            bytes = new Md5Suite().checksum(out.toByteArray(), 0);
        } catch (Exception e) {
            throw new GSSException(GSSException.BAD_BINDINGS, 0, e.toString());
        }
    }

    byte [] getBytes() {
        return bytes;
    }

    /* An acceptor without a channel binding takes any. */
    static boolean matches(Krb5ChannelBinding cb, byte [] bnd) throws GSSException {
        if (cb == null)
            return true;
        // The hash is recomputed on every call.
        cb.compute();
        return Arrays.equals(cb.getBytes(), bnd);
    }

    HostAddress getInitiatorAddress() {
        InetAddress address = binding.getInitiatorAddress();
        return (address == null) ? null : new HostAddress(address);
    }

    /* Address type (GSS_C_AF_INET 2, GSS_C_AF_INET6 24, none 0), then the address. */
    private static void writeAddress(ByteArrayOutputStream out, InetAddress address) {
        // An IPv4 address writes type 2, length 4 and its 4 bytes, 12 bytes in all; a missing
        // address writes type 0 and length 0, 8 bytes.
        int type = (address == null) ? 0 : (address instanceof Inet6Address) ? 24 : 2;
        out.write(DesKeys.intToBytesOfLength(type, 4), 0, 4);
        writeData(out, (address == null) ? null : address.getAddress());
    }

    private static void writeData(ByteArrayOutputStream out, byte [] data) {
        int length = (data == null) ? 0 : data.length;
        out.write(DesKeys.intToBytesOfLength(length, 4), 0, 4);
        if (length > 0)
            out.write(data, 0, length);
    }
}
