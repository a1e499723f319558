/*
 * Models a principal as a name type, an array of components and an optional realm. It is built
 * from components, from a "a/b@REALM" string, or from DER; the realm never comes from DER and has
 * to be set separately. The string form, the salt, equality and the hash all come from the
 * components plus the realm, and the name type plays no part in them. The components array is
 * copied on construction, on clone and on read, so outside code cannot change it.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KrbAsn1;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Vector;

/**
 * A Kerberos principal name (RFC 4120 5.2.2): a name type and the name
 * components, plus the realm it belongs to, if known. The string form is
 * "component/component@REALM".
 * <xmp>
 * PrincipalName ::= SEQUENCE {
 *     name-type   [0] Int32,
 *     name-string [1] SEQUENCE OF KerberosString
 * }
 * </xmp>
 */
public class PrincipalName implements Cloneable {

    private int nameType;
    private String[] nameStrings;
    /**
     * Set only by an '@' in a parsed string or by setRealm; the DER constructor leaves it null.
     */
    private Realm nameRealm;

    public PrincipalName(String[] nameParts, int type) {
        nameStrings = (String[]) nameParts.clone();
        nameType = type;
    }

    /**
     * Parses "a/b@REALM" into its components and realm; a name without
     * '@' has no realm.
     */
    public PrincipalName(String name, int type) throws RealmException {
        if (name == null || name.length() == 0)
            throw new RealmException(60);
        // The first '@' splits the name from the realm, and the realm part must pass Realm's
        // checks, so "a@b@C" fails on the second '@'.
        int at = name.indexOf('@');
        if (at >= 0) {
            nameRealm = new Realm(name.substring(at + 1));
            name = name.substring(0, at);
        }
        Vector parts = new Vector();
        int start = 0;
        // Splits on every '/': "a/b/c" gives a, b and c, "a//b" gives an empty middle component,
        // and "a/" gives an empty last one.
        for (int slash; (slash = name.indexOf('/', start)) >= 0; start = slash + 1)
            parts.addElement(name.substring(start, slash));
        // The remainder after the last '/' is always added, so there is at least one component;
        // for example, "@R" gives one empty component.
        parts.addElement(name.substring(start));
        nameStrings = new String[parts.size()];
        parts.copyInto(nameStrings);
        nameType = type;
    }

    /**
     * Parses a principal name of the type KRB_NT_PRINCIPAL (1).
     */
    public PrincipalName(String name) throws RealmException {
        this(name, 1);
    }

    public PrincipalName(DerValue encoding) throws Asn1Exception, IOException {
        DerInputStream in = KrbAsn1.getSequence(encoding, -1);
        nameType = KrbAsn1.getInt(in, 0);
        DerInputStream names = KrbAsn1.getSequence(KrbAsn1.getField(in, 1, false), -1);
        Vector parts = new Vector();
        // Components are read until the inner sequence is used up; an empty sequence gives no
        // components.
        while (names.available() > 0)
            parts.addElement(names.getGeneralString());
        nameStrings = new String[parts.size()];
        parts.copyInto(nameStrings);
    }

    public byte[] asn1Encode() throws IOException {
        DerOutputStream out = new DerOutputStream();
        KrbAsn1.putInt(out, 0, nameType);
        DerOutputStream names = new DerOutputStream();
        for (int i = 0; i < nameStrings.length; i++)
            names.putGeneralString(nameStrings[i]);
        // The components are a SEQUENCE nested inside the context field 1 of the outer SEQUENCE.
        KrbAsn1.putField(out, 1, KrbAsn1.toSequence(names, -1));
        return KrbAsn1.toSequence(out, -1);
    }

    public Object clone() {
        try {
            PrincipalName copy = (PrincipalName) super.clone();
            // The components array is copied for the clone; the Realm is shared, and it has no
            // setter.
            copy.nameStrings = (String[]) nameStrings.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so this branch is not reached.
            return null;
        }
    }

    public int getNameType() {
        return nameType;
    }

    public String[] getNameStrings() {
        // Returns a copy, so changes by the caller do not reach this principal.
        return (String[]) nameStrings.clone();
    }

    /**
     * Returns the second component (the instance), or null if there is none.
     */
    public String getInstanceComponent() {
        return (nameStrings.length > 1) ? nameStrings[1] : null;
    }

    public Realm getRealm() {
        return nameRealm;
    }

    public String getRealmString() {
        return (nameRealm == null) ? null : nameRealm.toString();
    }

    public void setRealm(Realm realm) throws RealmException {
        // null is accepted and clears the realm.
        nameRealm = realm;
    }

    public void setRealm(String realm) throws RealmException {
        nameRealm = (realm == null) ? null : new Realm(realm);
    }

    /**
     * Returns the default salt of the principal's keys (RFC 3961 4): the
     * realm followed by the name components.
     */
    public String getSalt() {
        // No separators are added: realm R with the name a/b gives "Rab", and without a realm only
        // "ab".
        StringBuffer salt = new StringBuffer();
        if (nameRealm != null)
            salt.append(nameRealm.toString());
        for (int i = 0; i < nameStrings.length; i++)
            salt.append(nameStrings[i]);
        return salt.toString();
    }

    /**
     * Returns true if both have the same components and, where both know
     * their realm, the same realm. The name type is not compared.
     */
    public boolean match(PrincipalName other) {
        if (other == null || !java.util.Arrays.equals(nameStrings, other.nameStrings))
            return false;
        // A side with an unknown realm matches any realm, so "a" matches "a@R", while "a@R" and
        // "a@S" do not match.
        return nameRealm == null || other.nameRealm == null
                || nameRealm.equals(other.nameRealm);
    }

    public boolean equals(Object o) {
        if (!(o instanceof PrincipalName))
            return false;
        PrincipalName other = (PrincipalName) o;
        // The name type is ignored, and the realms must be equal or both null, so "a" does not
        // equal "a@R" even though match accepts them.
        return java.util.Arrays.equals(nameStrings, other.nameStrings)
                && (nameRealm == null ? other.nameRealm == null
                        : nameRealm.equals(other.nameRealm));
    }

    public int hashCode() {
        // Equal principals have the same components and realm and so the same string, which keeps
        // the hash consistent with equals.
        return toString().hashCode();
    }

    public String toString() {
        StringBuffer name = new StringBuffer();
        for (int i = 0; i < nameStrings.length; i++) {
            if (i > 0)
                name.append('/');
            name.append(nameStrings[i]);
        }
        if (nameRealm != null)
            name.append('@').append(nameRealm.toString());
        return name.toString();
    }
}
