/*
 * Checks that Krb5ReplayCache treats an authenticator it has stored as a replay and keeps a
 * separate cache for each acceptor name. Authenticators differ only in client, time and cusec. A
 * new object with the same three values counts as a replay, while a different cusec or another
 * acceptor's cache does not.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.KerberosTime;

import org.junit.Test;

/**
 * The acceptor's replay cache: an authenticator seen before by the same
 * acceptor is a replay.
 */
public class Krb5ReplayCacheTest {

    /**
     * The realm is fixed and every other field is null, so two results differ only in client name,
     * time and cusec.
     */
    private static Authenticator authenticator(String client, KerberosTime time, int cusec) throws Exception {
        return new Authenticator(new Realm("SECURITY.TEST"), new PrincipalName(client), null, cusec,
                time, null, null, null);
    }

    @Test
    public void replaysAreDetectedPerAcceptor() throws Exception {
        // getInstance hands out one shared cache per acceptor name, so entries added here are seen
        // by any later caller using the same name.
        Krb5ReplayCache cache = Krb5ReplayCache.getInstance("host/replay@SECURITY.TEST");
        assertSame(cache, Krb5ReplayCache.getInstance("host/replay@SECURITY.TEST"));
        // One timestamp is reused, so cusec is the only field that varies below.
        KerberosTime now = new KerberosTime(true);
        Authenticator auth = authenticator("user", now, 7);
        assertFalse(cache.isReplay(auth));
        cache.add(auth);
        // A new object with the same client, time and cusec is a replay, so matching is by value,
        // not by identity.
        assertTrue(cache.isReplay(authenticator("user", now, 7)));
        // Changing only cusec, from 7 to 8, is enough for the authenticator to count as new.
        assertFalse(cache.isReplay(authenticator("user", now, 8)));
        // The stored authenticator is unknown to the cache of a different acceptor.
        assertFalse(Krb5ReplayCache.getInstance("host/other@SECURITY.TEST").isReplay(auth));
    }
}
