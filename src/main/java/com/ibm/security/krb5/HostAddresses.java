/*
 * Keeps a fixed array of HostAddress objects. It is filled from given addresses, from InetAddress
 * values (possibly resolved from a principal's instance or from the local host), or from a DER
 * SEQUENCE. The same array drives encoding, the conversion back to InetAddress, membership tests
 * and equality, all of which depend on HostAddress's own encoding and equals.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KrbAsn1;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Vector;

/**
 * A list of host addresses (RFC 4120 5.2.5:
 * HostAddresses ::= SEQUENCE OF HostAddress).
 */
public class HostAddresses {

    private HostAddress[] addresses;

    public HostAddresses(HostAddress[] addresses) {
        // Only the array is cloned: later changes to the caller's array do not show here, but the
        // HostAddress objects themselves are shared.
        this.addresses = (HostAddress[]) addresses.clone();
    }

    /**
     * Takes the given addresses; null gives an empty list.
     */
    public HostAddresses(InetAddress[] inetAddresses) {
        // A null array is treated like an empty one, giving zero addresses.
        int n = (inetAddresses == null) ? 0 : inetAddresses.length;
        addresses = new HostAddress[n];
        for (int i = 0; i < n; i++)
            addresses[i] = new HostAddress(inetAddresses[i]);
    }

    /**
     * The addresses of the host that a service principal names in its
     * instance ("service/host").
     */
    public HostAddresses(PrincipalName serverPrincipal) throws UnknownHostException {
        // A principal with a single component passes null here, since getInstanceComponent has no
        // second component to return.
        this(InetAddress.getAllByName(serverPrincipal.getInstanceComponent()));
    }

    public HostAddresses(DerValue encoding) throws Asn1Exception, IOException {
        DerInputStream in = KrbAsn1.getSequence(encoding, -1);
        Vector list = new Vector();
        // Elements are read until the sequence is used up; an empty sequence gives an empty array.
        while (in.available() > 0)
            list.addElement(new HostAddress(in.getDerValue()));
        addresses = new HostAddress[list.size()];
        list.copyInto(addresses);
    }

    /**
     * The addresses of the local host.
     */
    public static HostAddresses getLocalAddresses() throws UnknownHostException {
        InetAddress local = InetAddress.getLocalHost();
        // The local host name is resolved again so that every address of the host is included, not
        // only the one that getLocalHost returned.
        return new HostAddresses(InetAddress.getAllByName(local.getHostName()));
    }

    public byte[] asn1Encode() throws IOException {
        DerOutputStream out = new DerOutputStream();
        for (int i = 0; i < addresses.length; i++)
            out.write(addresses[i].asn1Encode());
        return KrbAsn1.toSequence(out, -1);
    }

    public InetAddress[] getInetAddresses() {
        Vector list = new Vector();
        // Entries that fail conversion are dropped, so the result can be shorter than the list,
        // and even empty.
        for (int i = 0; i < addresses.length; i++) {
            try {
                list.addElement(addresses[i].getInetAddress());
            } catch (UnknownHostException e) {
                // not an IP address: left out
            }
        }
        InetAddress[] result = new InetAddress[list.size()];
        list.copyInto(result);
        return result;
    }

    public boolean inList(HostAddress address) {
        // Membership relies on HostAddress.equals.
        return Arrays.asList(addresses).contains(address);
    }

    public boolean equals(Object o) {
        // The comparison is element by element and in order, so the same addresses in a different
        // order are not equal.
        return (o instanceof HostAddresses)
                && Arrays.equals(addresses, ((HostAddresses) o).addresses);
    }

    public int hashCode() {
        // The hash comes from the same ordered array that equals compares, so equal lists hash
        // alike.
        return Arrays.hashCode(addresses);
    }
}
