/*
 * Keeps the mechanisms of installed providers as an ordered Vector of ProviderMechanism entries.
 * The constructor takes every provider in Security order, and addProviderAtFront and
 * addProviderAtEnd insert one more entry for a given mechanism. getMechFactory asks the entries in
 * order and returns the first factory found, so list position decides which provider serves a
 * mechanism. getMechsForName and getNamesForMech are built on that lookup.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.Provider;
import java.security.Security;
import java.util.Enumeration;
import java.util.Vector;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Ordered list of the mechanisms of the installed providers, as
 * ProviderMechanism entries, asked in turn for a mechanism's factory.
 */
final class MechRegistry {

    private Vector mechanisms = new Vector();

    /* Takes every installed provider that offers a mechanism. */
    MechRegistry() throws GSSException {
        // Security.getProviders returns providers in preference order, which the Vector keeps.
        Provider[] providers = Security.getProviders();
        for (int i = 0; i < providers.length; i++) {
            // Only tests whether the provider offers any mechanism; the entry itself is made with
            // a null mechanism.
            if (getMechanisms(providers[i]) != null)
                mechanisms.addElement(new ProviderMechanism(providers[i], null));
        }
    }

    /**
     * Returns the mechanisms a provider offers: its property keys that carry
     * the mechanism prefix, followed by a mechanism Oid. Null if none.
     */
    static Oid[] getMechanisms(Provider p) {
        Vector oids = new Vector();
        for (Enumeration e = p.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            // A key is the prefix followed by a dotted Oid, so the prefix plus "1.2.3" yields Oid
            // 1.2.3. Keys that don't parse as an Oid, and keys that aren't Strings, are skipped.
            if (key instanceof String && ((String) key)
                    .startsWith(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX)) {
                try {
                    oids.addElement(new Oid(((String) key)
                            .substring(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX_LEN)));
                } catch (GSSException ex) {
                    // not a mechanism entry
                }
            }
        }
        // Null rather than an empty array, which the constructor uses to drop the provider.
        if (oids.isEmpty())
            return null;
        return (Oid[]) oids.toArray(new Oid[oids.size()]);
    }

    Oid[] getMechs() {
        Vector mechs = new Vector();
        // Collects every entry's mechanisms in list order without repeats; an entry that throws
        // adds none.
        for (int i = 0; i < mechanisms.size(); i++) {
            try {
                Oid[] oids = ((ProviderMechanism) mechanisms.elementAt(i))
                        .getMechanismOids();
                for (int j = 0; j < oids.length; j++) {
                    if (!mechs.contains(oids[j]))
                        mechs.addElement(oids[j]);
                }
            } catch (GSSException e) {
                // a provider that lists no mechanism adds none
            }
        }
        return (Oid[]) mechs.toArray(new Oid[mechs.size()]);
    }

    Oid[] getMechsForName(Oid nameType) {
        Oid[] mechs = getMechs();
        Vector result = new Vector();
        for (int i = 0; i < mechs.length; i++) {
            MechanismFactory factory = getMechFactory(mechs[i]);
            // Mechanisms with no loadable factory are left out; a null nameType throws
            // NullPointerException here.
            if (factory != null && nameType.containedIn(factory.getNameTypes()))
                result.addElement(mechs[i]);
        }
        return (Oid[]) result.toArray(new Oid[result.size()]);
    }

    Oid[] getNamesForMech(Oid mech) throws GSSException {
        MechanismFactory factory = getMechFactory(mech);
        if (factory == null)
            throw new GSSException(GSSException.BAD_MECH);
        return factory.getNameTypes();
    }

    void addProviderAtFront(Provider p, Oid mech) throws GSSException {
        // Index 0 makes this provider the first one getMechFactory asks.
        mechanisms.insertElementAt(checked(p, mech), 0);
    }

    void addProviderAtEnd(Provider p, Oid mech) throws GSSException {
        mechanisms.addElement(checked(p, mech));
    }

    /* An entry for the provider, refused unless it offers the mechanism. */
    private static ProviderMechanism checked(Provider p, Oid mech)
            throws GSSException {
        ProviderMechanism entry = new ProviderMechanism(p, mech);
        // Called only so that a provider without the mechanism throws here and is never added; the
        // result is discarded.
        entry.getMechanismOids();
        return entry;
    }

    /** Returns the first provider's factory for the mechanism, or null. */
    MechanismFactory getMechFactory(Oid mech) {
        // The first entry giving a non-null factory wins and entries that throw are skipped; null
        // means no entry could supply one.
        for (int i = 0; i < mechanisms.size(); i++) {
            try {
                MechanismFactory factory = ((ProviderMechanism) mechanisms
                        .elementAt(i)).getMechanismFactory(mech);
                if (factory != null)
                    return factory;
            } catch (GSSException e) {
                // this provider cannot load it; ask the next
            }
        }
        return null;
    }
}
