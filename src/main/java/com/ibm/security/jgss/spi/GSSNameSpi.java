package com.ibm.security.jgss.spi;

import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Mechanism-specific (internal form) name element, held by GSSNameImpl.
 * Its toString() gives the printable name.
 */
public interface GSSNameSpi {

    /** Returns the provider of the mechanism. */
    Provider getProvider();

    /** Compares two name elements of the same mechanism. */
    boolean equals(GSSNameSpi name) throws GSSException;

    /** Returns the mechanism part of an exported name token. */
    byte[] export() throws GSSException;

    /** Returns the Oid of the mechanism of this element. */
    Oid getMechanism();

    /** Returns the name type of the printable name. */
    Oid getStringNameType();

    /** Tells whether this is an anonymous name. */
    boolean isAnonymousName();
}
