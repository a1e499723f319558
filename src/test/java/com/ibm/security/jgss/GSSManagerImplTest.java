/*
 * Exercises GSSManagerImpl with IBMJGSSProvider installed for the whole class, checking which
 * GSSException major code each name, credential and context call ends in. assertMajor runs a call
 * through the Exec interface and requires a GSSException with the expected major code; a call that
 * returns normally fails the test. The provider is added before the manager is made and removed
 * afterwards, so other test classes do not see it.
 */
package com.ibm.security.jgss;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.security.Security;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/*
 * The Kerberos mechanism Oid and the provider's mechanism key are hidden
 * strings: the installed provider offers no mechanism, so every mechanism
 * lookup ends in the framework's own BAD_MECH.
 */
public class GSSManagerImplTest {

    private static IBMJGSSProvider provider;
    private static GSSManagerImpl mgr;

    @BeforeClass
    public static void install() throws GSSException {
        provider = new IBMJGSSProvider();
        // addProvider appends the provider at the end of the JVM's list.
        Security.addProvider(provider);
        mgr = new GSSManagerImpl();
    }

    @AfterClass
    public static void uninstall() {
        Security.removeProvider(provider.getName());
    }

    private static void assertMajor(int major, Exec e) {
        try {
            e.run();
            fail("no GSSException");
        } catch (GSSException ex) {
            assertEquals(major, ex.getMajor());
        }
    }

    /**
     * Like Runnable but allowed to throw GSSException, so the lambdas can call the GSS methods
     * directly.
     */
    interface Exec {
        void run() throws GSSException;
    }

    @Test
    public void providerOffersNoMechanism() throws GSSException {
        assertNull(GSSManagerImpl.MECH_TYPE_KRB5);
        assertEquals(0, mgr.getMechs().length);
        assertEquals(0, mgr.getMechsForName(GSSName.NT_USER_NAME).length);
        // Adding the provider at the front fails with BAD_MECH, even with a null mechanism.
        assertMajor(GSSException.BAD_MECH,
                () -> mgr.addProviderAtFront(provider, null));
        assertMajor(GSSException.BAD_MECH,
                () -> mgr.getNamesForMech(new Oid("1.2.3.4")));
        // useSubjectCredsOnly reports true in this environment.
        assertTrue(GSSManagerImpl.useSubjectCredsOnly());
    }

    @Test
    public void names() throws GSSException {
        GSSName a = mgr.createName("svc@host", GSSName.NT_HOSTBASED_SERVICE);
        assertEquals("svc@host", a.toString());
        assertEquals(GSSName.NT_HOSTBASED_SERVICE, a.getStringNameType());
        assertFalse(a.isMN());
        assertFalse(a.isAnonymous());
        GSSName b = mgr.createName("svc@host".getBytes(),
                GSSName.NT_HOSTBASED_SERVICE);
        // Names built from a String and from its bytes with the same type are equal and hash
        // alike. The same text under NT_USER_NAME is a different name.
        assertTrue(a.equals(b));
        assertEquals(a.hashCode(), b.hashCode());
        assertFalse(a.equals(mgr.createName("svc@host", GSSName.NT_USER_NAME)));
        // A name not tied to a mechanism cannot be exported.
        assertMajor(GSSException.NAME_NOT_MN, () -> a.export());
        // the default mechanism is the hidden Kerberos Oid
        assertMajor(GSSException.BAD_MECH, () -> a.canonicalize(null));
        assertMajor(GSSException.BAD_MECH, () -> mgr.createName("svc@host",
                GSSName.NT_HOSTBASED_SERVICE, null));
        assertMajor(GSSException.BAD_MECH,
                () -> a.canonicalize(new Oid("1.2.3.4")));
    }

    @Test
    public void importExportedName() throws GSSException {
        // 04 01, Oid length, Oid 1.2.3.4, name length, name
        byte[] token = { 4, 1, 0, 5, 6, 3, 42, 3, 4, 0, 0, 0, 1, 'u' };
        // The token is well formed, so the only failure left is the unknown mechanism: BAD_MECH.
        assertMajor(GSSException.BAD_MECH,
                () -> mgr.createName(token, GSSName.NT_EXPORT_NAME));
        // A second id byte of 2 means this is not an exported name at all, which is BAD_NAME.
        token[1] = 2;
        assertMajor(GSSException.BAD_NAME,
                () -> mgr.createName(token, GSSName.NT_EXPORT_NAME));
        // Oid length 9 with a single Oid byte present is cut short, so BAD_NAME.
        assertMajor(GSSException.BAD_NAME, () -> mgr.createName(
                new byte[] { 4, 1, 0, 9, 6 }, GSSName.NT_EXPORT_NAME));
        // name lengths past the token: top bit set, and near Integer.MAX_VALUE
        assertMajor(GSSException.BAD_NAME, () -> mgr.createName(new byte[] {
                4, 1, 0, 5, 6, 3, 42, 3, 4, -1, -1, -1, -1, 'u' }, GSSName.NT_EXPORT_NAME));
        // 127 followed by three -1 bytes is 0x7FFFFFFF, so any offset plus this length passes
        // Integer.MAX_VALUE. It must still end as BAD_NAME, not as some other exception.
        assertMajor(GSSException.BAD_NAME, () -> mgr.createName(new byte[] {
                4, 1, 0, 5, 6, 3, 42, 3, 4, 127, -1, -1, -1, 'u' }, GSSName.NT_EXPORT_NAME));
    }

    @Test
    public void credentials() {
        // With no mechanism available, even a default initiator credential fails with BAD_MECH.
        assertMajor(GSSException.BAD_MECH,
                () -> mgr.createCredential(GSSCredential.INITIATE_ONLY));
    }

    @Test
    public void contexts() throws GSSException {
        GSSName peer = mgr.createName("svc@host", GSSName.NT_HOSTBASED_SERVICE);
        assertMajor(GSSException.BAD_MECH, () -> mgr.createContext(peer, null,
                null, GSSContext.DEFAULT_LIFETIME));
        assertMajor(GSSException.BAD_MECH,
                () -> mgr.createContext((GSSCredential) null));
        // An empty token fails with UNAVAILABLE, not BAD_MECH.
        assertMajor(GSSException.UNAVAILABLE,
                () -> mgr.createContext(new byte[0]));
        // A GSSCredential from another implementation, every method of which returns null, is
        // refused as DEFECTIVE_CREDENTIAL.
        GSSCredential foreign = (GSSCredential) Proxy.newProxyInstance(
                getClass().getClassLoader(),
                new Class[] { GSSCredential.class }, (p, m, a) -> null);
        assertMajor(GSSException.DEFECTIVE_CREDENTIAL,
                () -> mgr.createContext(foreign));
    }
}
