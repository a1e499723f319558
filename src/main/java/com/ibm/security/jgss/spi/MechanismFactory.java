package com.ibm.security.jgss.spi;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Factory of the name, credential and context elements of one mechanism.
 * A provider names the implementing class; it is loaded by
 * ProviderMechanism and needs a public no-argument constructor.
 */
public interface MechanismFactory {

    /** Returns the Oid of the mechanism this factory serves. */
    Oid getMechanismOid();

    /** Returns the name types the mechanism supports. */
    Oid[] getNameTypes();

    /** Creates a name element from a printable name of the given type. */
    GSSNameSpi getNameElement(String name, Oid nameType) throws GSSException;

    /** Creates a name element from a byte name of the given type. */
    GSSNameSpi getNameElement(byte[] name, Oid nameType) throws GSSException;

    /**
     * Acquires a credential element for the name (null for the default
     * principal) with the given lifetimes and GSSCredential usage.
     */
    GSSCredentialSpi getCredentialElement(GSSNameSpi name, int initLifetime,
            int acceptLifetime, int usage) throws GSSException;

    /** Creates an initiator context for the peer. */
    GSSContextSpi getMechanismContext(GSSNameSpi peer, GSSCredentialSpi cred,
            int lifetime) throws GSSException;

    /** Creates an acceptor context. */
    GSSContextSpi getMechanismContext(GSSCredentialSpi cred)
            throws GSSException;

    /** Creates a context from an exported context token. */
    GSSContextSpi getMechanismContext(byte[] exportedContext)
            throws GSSException;
}
