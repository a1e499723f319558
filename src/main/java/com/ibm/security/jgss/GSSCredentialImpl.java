/*
 * Gathers mechanism credential elements into one GSS credential. The constructors and add ask the
 * manager for one element per mechanism and store it under a CredentialKey built from this
 * credential, the mechanism and the usage. Per-mechanism queries go through element, which scans
 * the keys, while getName and getRemainingLifetime look across all elements. The usage field is
 * fixed at construction, and dispose empties the table after disposing each element.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * GSSCredential made of mechanism credential elements, one per mechanism and
 * usage, keyed by CredentialKey.
 */
public class GSSCredentialImpl implements GSSCredential {

    private GSSManagerImpl manager = null;
    private int usage;
    /**
     * Lookups build a fresh CredentialKey each time, so they depend on that class's equals and
     * hashCode.
     */
    private Hashtable elements = new Hashtable(4);
    private Debug debug = new Debug();

    /** Acquires the default credential of the default mechanism. */
    GSSCredentialImpl(GSSManagerImpl mgr, int usage) throws GSSException {
        this(mgr, null, GSSCredential.DEFAULT_LIFETIME, (Oid) null, usage);
    }

    /** Acquires a credential for the name (null: default) and mechanism. */
    GSSCredentialImpl(GSSManagerImpl mgr, GSSName name, int lifetime,
            Oid mech, int usage) throws GSSException {
        this(mgr, name, lifetime, new Oid[] { mech }, usage);
    }

    /** Acquires a credential for the name (null: default) and mechanisms. */
    GSSCredentialImpl(GSSManagerImpl mgr, GSSName name, int lifetime,
            Oid[] mechs, int usage) throws GSSException {
        this.manager = mgr;
        this.usage = usage;
        // A null array becomes a single null mechanism, which add turns into the Kerberos
        // mechanism.
        if (mechs == null)
            mechs = new Oid[] { null };
        // Each mechanism gets one lifetime for both initiating and accepting, and the
        // constructor's usage.
        for (int i = 0; i < mechs.length; i++)
            add(name, lifetime, lifetime, mechs[i], usage);
    }

    /** Wraps one mechanism credential element (a delegated credential). */
    GSSCredentialImpl(GSSManagerImpl mgr, GSSCredentialSpi element)
            throws GSSException {
        this.manager = mgr;
        // The usage comes from what the element can do, not from a caller; see usageOf.
        usage = usageOf(element);
        elements.put(new CredentialKey(this, element.getMechanism(), usage),
                element);
    }

    public void add(GSSName name, int initLifetime, int acceptLifetime,
            Oid mech, int usage) throws GSSException {
        // Elements are stored under the Kerberos Oid, so getCred and element must be asked with
        // that Oid, not null.
        if (mech == null)
            mech = GSSManagerImpl.getKrb5MechType();
        GSSNameSpi nameElement = null;
        // The name is canonicalized for the mechanism before its element is taken; a null name
        // leaves nameElement null for createMechCredential.
        if (name != null)
            nameElement = ((GSSNameImpl) name.canonicalize(mech))
                    .getMechName(mech);
        GSSCredentialSpi element = manager.createMechCredential(nameElement,
                initLifetime, acceptLifetime, usage, mech);
        CredentialKey key = new CredentialKey(this, mech, usage);
        // An existing key is kept and the call fails with DUPLICATE_ELEMENT.
        if (elements.containsKey(key))
            throw new GSSException(GSSException.DUPLICATE_ELEMENT);
        elements.put(key, element);
    }

    /** Returns the element for the mechanism and usage, or null. */
    GSSCredentialSpi getCred(Oid mech, int usage) throws GSSException {
        return (GSSCredentialSpi) elements.get(new CredentialKey(this, mech,
                usage));
    }

    /* The element for the mechanism, whatever its usage. */
    private GSSCredentialSpi element(Oid mech) throws GSSException {
        // Returns the first matching element in Hashtable order, which is not fixed, so with
        // several usages for one mechanism any one may be chosen.
        for (Enumeration e = elements.keys(); e.hasMoreElements();) {
            CredentialKey key = (CredentialKey) e.nextElement();
            if (key.oid.equals(mech))
                return (GSSCredentialSpi) elements.get(key);
        }
        throw new GSSException(GSSException.BAD_MECH);
    }

    public void dispose() throws GSSException {
        // Each element is disposed before the table is cleared; afterwards getName returns null
        // and getRemainingLifetime returns INDEFINITE_LIFETIME.
        for (Enumeration e = elements.elements(); e.hasMoreElements();)
            ((GSSCredentialSpi) e.nextElement()).dispose();
        elements.clear();
    }

    public GSSName getName() throws GSSException {
        // Takes whichever element the enumeration yields first.
        Enumeration e = elements.elements();
        if (!e.hasMoreElements())
            return null;
        GSSNameSpi name = ((GSSCredentialSpi) e.nextElement()).getName();
        return (name == null) ? null : manager.createName(name);
    }

    public GSSName getName(Oid mech) throws GSSException {
        GSSNameSpi name = element(mech).getName();
        return (name == null) ? null : manager.createName(name);
    }

    public int getRemainingLifetime() throws GSSException {
        // Takes the smallest lifetime over the usages each key allows. Example: an INITIATE_ONLY
        // element with init 600 and an ACCEPT_ONLY one with accept 900 give 600.
        int lifetime = INDEFINITE_LIFETIME;
        for (Enumeration e = elements.keys(); e.hasMoreElements();) {
            CredentialKey key = (CredentialKey) e.nextElement();
            GSSCredentialSpi element = (GSSCredentialSpi) elements.get(key);
            if (key.usage != ACCEPT_ONLY)
                lifetime = Math.min(lifetime, element.getInitLifetime());
            if (key.usage != INITIATE_ONLY)
                lifetime = Math.min(lifetime, element.getAcceptLifetime());
        }
        return lifetime;
    }

    public int getRemainingInitLifetime(Oid mech) throws GSSException {
        return element(mech).getInitLifetime();
    }

    public int getRemainingAcceptLifetime(Oid mech) throws GSSException {
        return element(mech).getAcceptLifetime();
    }

    public int getUsage() {
        // add never changes this value.
        return usage;
    }

    public int getUsage(Oid mech) throws GSSException {
        return usageOf(element(mech));
    }

    /* The usage of an element, from what it can initiate and accept. */
    private static int usageOf(GSSCredentialSpi element) throws GSSException {
        // An element that cannot initiate reports ACCEPT_ONLY even if it cannot accept either.
        if (!element.isInitiatorCredential())
            return ACCEPT_ONLY;
        return element.isAcceptorCredential() ? INITIATE_AND_ACCEPT
                : INITIATE_ONLY;
    }

    public Oid[] getMechs() {
        Vector mechs = new Vector();
        // Each mechanism is listed once, however many usages it has.
        for (Enumeration e = elements.keys(); e.hasMoreElements();) {
            Oid mech = ((CredentialKey) e.nextElement()).oid;
            if (!mechs.contains(mech))
                mechs.addElement(mech);
        }
        return (Oid[]) mechs.toArray(new Oid[mechs.size()]);
    }

    static Debug getDebug(GSSCredentialImpl credential) {
        return credential.debug;
    }

    static String usageToString(int usage) {
        switch (usage) {
        case INITIATE_AND_ACCEPT:
            return "INITIATE_AND_ACCEPT";
        case INITIATE_ONLY:
            return "INITIATE_ONLY";
        case ACCEPT_ONLY:
            return "ACCEPT_ONLY";
        default:
            // Unknown codes come back as their decimal number.
            return String.valueOf(usage);
        }
    }
}
