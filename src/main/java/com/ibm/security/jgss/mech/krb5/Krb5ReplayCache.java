/*
 * Keeps one replay cache per acceptor principal in a shared static table, so every context of the
 * same acceptor sees the same history. Callers ask isReplay about an incoming authenticator and
 * add it once it is accepted. Both calls file entries under the client's printed name.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.rcache.ReplayTable;

import java.util.Hashtable;

import org.ietf.jgss.GSSException;

/**
 * The acceptor's replay cache: the authenticators seen lately by one
 * acceptor, kept per client principal in a ReplayTable (whose entries
 * expire after its timeout) and compared as AuthenticatorKeys.
 */
class Krb5ReplayCache {

    private static Hashtable caches = new Hashtable();

    private ReplayTable table = new ReplayTable();

    /**
     * Synchronized, so two threads asking for the same new principal get one instance. A null
     * principal is rejected by Hashtable.get.
     */
    static synchronized Krb5ReplayCache getInstance(String acceptorPrincipal) {
        Krb5ReplayCache cache = (Krb5ReplayCache) caches.get(acceptorPrincipal);
        if (cache == null) {
            cache = new Krb5ReplayCache();
            caches.put(acceptorPrincipal, cache);
        }
        return cache;
    }

    boolean isReplay(Authenticator authenticator) throws GSSException {
        // String.valueOf turns a null client into the text "null", so all such authenticators
        // share one bucket.
        return table.containsEntry(new AuthenticatorKey(this, authenticator),
                String.valueOf(authenticator.getClient())) != null;
    }

    void add(Authenticator authenticator) throws GSSException {
        table.add(String.valueOf(authenticator.getClient()), new AuthenticatorKey(this, authenticator));
    }
}
