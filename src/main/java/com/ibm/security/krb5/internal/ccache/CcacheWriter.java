/*
 * Serializes a credentials cache. writeHeader must come first, since it records the version that
 * writePrincipal and writeCredential check to choose between the 0x0501, 0x0503 and 0x0504
 * layouts. A credential is written as its two principals, key, four times, flags, addresses,
 * authorization data and two tickets, with every variable-length item written as a 32-bit length
 * followed by its bytes.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.AuthorizationDataEntry;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.util.KrbDataOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;

/**
 * Writes a credentials cache in the layout that CCacheInputStream reads.
 */
public class CcacheWriter extends KrbDataOutputStream implements CcacheVersions {

    public CcacheWriter(OutputStream os) {
        super(os);
    }

    /**
     * Writes the file version and, for version 0x0504, the header with the
     * KDC time offset if there is one. The version decides the layout of
     * what follows.
     */
    public void writeHeader(int version, CacheHeader header) throws IOException {
        this.version = version;
        writeVersion(version);
        if (version == VERSION_1284) {
            if (header == null || header.sec == null) {
                write16(0);
            } else {
                // 12 header bytes: tag 1 (2 bytes), its length 8 (2 bytes), then seconds and
                // microseconds (4 bytes each).
                write16(12);
                write16(1);
                write16(8);
                write32(header.sec.intValue());
                write32(header.usec.intValue());
            }
        }
    }

    public void writePrincipal(PrincipalName p) throws IOException {
        String[] names = p.getNameStrings();
        if (version == VERSION_1281) {
            // version 0x0501 counts the realm among the components
            write32(names.length + 1);
        } else {
            // Later versions write the name type, then a component count that excludes the realm.
            write32(p.getNameType());
            write32(names.length);
        }
        writeString(p.getRealmString());
        for (int i = 0; i < names.length; i++) {
            writeString(names[i]);
        }
    }

    public void writeCredential(Credential c) throws IOException, KrbException {
        writePrincipal(c.client);
        writePrincipal(c.server);
        write16(c.key.getEType());
        if (version == VERSION_1283) {
            // version 0x0503 writes the key type twice
            write16(c.key.getEType());
        }
        writeBytes(c.key.getBytes());
        writeTime(c.authTime);
        writeTime(c.startTime);
        writeTime(c.endTime);
        writeTime(c.renewTill);
        // is_skey takes one byte: 1 when the ticket is encrypted in a session key.
        write8(c.isEncInSKey ? 1 : 0);
        int bits = 0;
        // Flag i goes to bit 31 - i, so forwardable (1) becomes 0x40000000; only flags 1 to 11 are
        // written.
        for (int i = 1; i < 12; i++) {
            if (c.flags.get(i)) {
                bits |= 1 << (31 - i);
            }
        }
        write32(bits);
        if (c.addresses == null) {
            write32(0);
        } else {
            InetAddress[] addrs = c.addresses.getInetAddresses();
            write32(addrs.length);
            for (int i = 0; i < addrs.length; i++) {
                byte[] a = addrs[i].getAddress();
                // Address type 2 (IPv4) for 4-byte addresses, otherwise 24 (IPv6).
                write16(a.length == 4 ? 2 : 24);
                writeBytes(a);
            }
        }
        if (c.authData == null) {
            write32(0);
        } else {
            AuthorizationDataEntry[] ad = c.authData.entries;
            write32(ad.length);
            for (int i = 0; i < ad.length; i++) {
                write16(ad[i].adType);
                writeBytes(ad[i].adData);
            }
        }
        writeBytes(c.ticket == null ? null : c.ticket.asn1Encode());
        writeBytes(c.secondTicket == null ? null : c.secondTicket.asn1Encode());
    }

    private void writeTime(KerberosTime t) throws IOException {
        // Whole seconds only: 1500 ms is written as 1, and a null time as 0.
        write32(t == null ? 0 : (int) (t.getTime() / 1000L));
    }

    private void writeString(String s) throws IOException {
        // Strings are written as their UTF-8 bytes behind a length prefix.
        writeBytes(s == null ? null : s.getBytes("UTF-8"));
    }

    private void writeBytes(byte[] b) throws IOException {
        // A null array and an empty one both come out as just a zero length.
        if (b == null) {
            write32(0);
        } else {
            write32(b.length);
            write(b);
        }
    }
}
