package com.ibm.security.jgss.spi;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Mechanism-specific credential element, held by GSSCredentialImpl.
 */
public interface GSSCredentialSpi {

    /** Releases the credential information. */
    void dispose() throws GSSException;

    /** Returns the name element of the credential's principal. */
    GSSNameSpi getName() throws GSSException;

    /** Returns the seconds left for initiating contexts, 0 if none. */
    int getInitLifetime() throws GSSException;

    /** Returns the seconds left for accepting contexts, 0 if none. */
    int getAcceptLifetime() throws GSSException;

    /** Tells whether the element can initiate contexts. */
    boolean isInitiatorCredential() throws GSSException;

    /** Tells whether the element can accept contexts. */
    boolean isAcceptorCredential() throws GSSException;

    /** Returns the Oid of the mechanism of this element. */
    Oid getMechanism();
}
