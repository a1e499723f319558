/*
 * Wraps a realm name string. A realm built from a string is checked for emptiness and separators;
 * one decoded from DER is taken as stored. Equality, the hash and the string form all use that one
 * string.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * A Kerberos realm name (RFC 4120 5.2.2: Realm ::= KerberosString).
 */
public class Realm {

    private String realm;

    /**
     * Creates a realm from its name; an empty name or one holding a
     * principal name separator ('/', ':' or '@') is invalid.
     */
    public Realm(String name) throws RealmException {
        // For example, "EXAMPLE.COM" is accepted, while "", "A/B", "A:B" and "A@B" all fail with
        // code 60.
        if (name == null || name.length() == 0 || name.indexOf('/') >= 0
                || name.indexOf(':') >= 0 || name.indexOf('@') >= 0)
            throw new RealmException(60);
        realm = name;
    }

    /**
     * Reads a realm from its DER encoding (a GeneralString).
     */
    public Realm(DerValue encoding) throws Asn1Exception, IOException {
        // 0x1B is the DER tag for GeneralString, and any other string type is rejected with code
        // 906.
        if (encoding.getTag() != 0x1B)
            throw new Asn1Exception(906);
        // This path skips the name checks, so a decoded realm may be empty or hold '/', ':' or
        // '@'.
        realm = encoding.getGeneralString();
    }

    public byte[] asn1Encode() throws IOException {
        DerOutputStream out = new DerOutputStream();
        out.putGeneralString(realm);
        return out.toByteArray();
    }

    public boolean equals(Object o) {
        // The comparison is case-sensitive: "abc" and "ABC" are different realms.
        return (o instanceof Realm) && realm.equals(((Realm) o).realm);
    }

    public int hashCode() {
        return realm.hashCode();
    }

    public String toString() {
        return realm;
    }
}
