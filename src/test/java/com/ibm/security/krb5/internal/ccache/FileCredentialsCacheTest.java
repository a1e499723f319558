/*
 * Writes credential caches with CcacheWriter and reads them through FileCredentialsCache, both
 * from in-memory streams and from a file in a JUnit temporary folder. Credentials come from
 * credential, which builds a complete ticket for a realm-qualified server with whole-second times,
 * so values compare exactly after a round trip. The tests check byte-identical saves for versions
 * 0x0501 to 0x0504, rejection of truncated, foreign and unknown-version caches, replacement of an
 * older ticket for the same server, the create, find and getInstance lookups, and concurrent
 * credential acquisition by two users.
 */
package com.ibm.security.krb5.internal.ccache;

import static org.junit.Assert.*;

import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.AuthorizationData;
import com.ibm.security.krb5.internal.AuthorizationDataEntry;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbAsn1;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;
import com.ibm.security.util.DerOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileCredentialsCacheTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final String REALM = "SECURITY.TEST";

    /**
     * Parses the string, then gives the name REALM explicitly.
     */
    public static PrincipalName name(String s) throws Exception {
        PrincipalName p = new PrincipalName(s);
        p.setRealm(REALM);
        return p;
    }

    /**
     * Builds a version-5 ticket under application tag 1 that takes its realm from the server name,
     * so server must carry a realm.
     */
    static Ticket ticket(PrincipalName server) throws Exception {
        DerOutputStream out = new DerOutputStream();
        KrbAsn1.putInt(out, 0, 5);
        KrbAsn1.putField(out, 1, server.getRealm().asn1Encode());
        KrbAsn1.putField(out, 2, server.asn1Encode());
        KrbAsn1.putField(out, 3, new EncryptedData(23, null, new byte[] {1, 2, 3}).asn1Encode());
        return new Ticket(KrbAsn1.toSequence(out, 1));
    }

    /** A ticket for server, valid from now on for the given seconds, with flags 1 and 11 and authorization data. */
    public static Credential credential(String server, long seconds) throws Exception {
        // The time is rounded down to whole seconds, so a clock at 5000999 ms gives 5000000 and
        // the end time compares equal after being read back.
        long now = System.currentTimeMillis() / 1000 * 1000;
        boolean[] flags = new boolean[12];
        flags[1] = flags[11] = true;
        PrincipalName s = name(server);
        return new Credential(name("user"), s,
            new EncryptionKey(23, new byte[] {9, 8, 7, 6}), new KerberosTime(now),
            new KerberosTime(now), new KerberosTime(now + seconds * 1000),
            new KerberosTime(0), false, new TicketFlags(flags),
            new HostAddresses(new HostAddress[] {new HostAddress(2, new byte[] {127, 0, 0, 1})}),
            new AuthorizationData(new AuthorizationDataEntry[] {new AuthorizationDataEntry(1, new byte[] {5})}),
            ticket(s), null);
    }

    /**
     * Writes the header, then the default principal, then one credential, the order in which
     * FileCredentialsCache reads them back.
     */
    static byte[] write(int version, CacheHeader header, Credential c) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CcacheWriter w = new CcacheWriter(bytes);
        w.writeHeader(version, header);
        w.writePrincipal(c.client);
        w.writeCredential(c);
        return bytes.toByteArray();
    }

    @Test
    public void versions0501To0504ReadBackAndSaveUnchanged() throws Exception {
        Credential c = credential("krbtgt/" + REALM, 3600);
        for (int v = 0x0501; v <= 0x0504; v++) {
            // The same header and credential are written under each version. The cache reads the
            // stream in its constructor, and save writes to the third stream.
            byte[] data = write(v, new CacheHeader(12, 1, Integer.valueOf(7), Integer.valueOf(8)), c);
            ByteArrayOutputStream saved = new ByteArrayOutputStream();
            FileCredentialsCache cache = new FileCredentialsCache(null, new ByteArrayInputStream(data), saved);
            assertEquals("user@" + REALM, cache.getPrincipal().toString());
            Credential[] read = cache.getCredentials();
            assertEquals(1, read.length);
            assertEquals("krbtgt/" + REALM + "@" + REALM, read[0].getServer().toString());
            assertEquals(23, read[0].getEncryptionType());
            assertArrayEquals(new byte[] {9, 8, 7, 6}, read[0].key.getBytes());
            assertEquals(c.endTime.getTime(), read[0].getEndTime().getTime());
            // Flags 1 and 11 print as FH.
            assertEquals("FH", read[0].getFlags().toString());
            assertEquals("127.0.0.1", read[0].getAddresses().getInetAddresses()[0].getHostAddress());
            assertArrayEquals(new byte[] {5}, read[0].authData.entries[0].adData);
            assertTrue(read[0].isValid());
            cache.save();
            // For each version the saved bytes must equal the input, so no field may be lost or
            // reordered on a write.
            assertArrayEquals("version " + v, data, saved.toByteArray());
        }
    }

    @Test
    public void truncatedForeignAndUnknownCachesRejected() throws Exception {
        byte[] data = write(0x0504, null, credential("krbtgt/" + REALM, 3600));
        try {
            // Cutting the last three bytes makes reading fail with an IOException instead of
            // returning a partial credential.
            new FileCredentialsCache(null, new ByteArrayInputStream(Arrays.copyOf(data, data.length - 3)));
            fail("truncated cache read");
        } catch (IOException e) {
        }
        try {
            // Asking for a principal other than the cache's own gives an IllegalStateException.
            new FileCredentialsCache(name("other"), new ByteArrayInputStream(data));
            fail("cache of another principal read");
        } catch (IllegalStateException e) {
        }
        // Byte 1 holds the low byte of the version, so 0x0504 becomes 0x0505, which is refused
        // with its hex digits, 505, as the message.
        data[1] = 5;
        try {
            new FileCredentialsCache(null, new ByteArrayInputStream(data));
            fail("version 0x0505 read");
        } catch (IOException e) {
            assertEquals("505", e.getMessage());
        }
    }

    @Test
    public void newerTicketReplacesOlderOfSameServer() throws Exception {
        FileCredentialsCache cache = new FileCredentialsCache(name("user"), new ByteArrayOutputStream());
        Credential old = credential("krbtgt/" + REALM, 60);
        Credential newer = credential("krbtgt/" + REALM, 3600);
        Credential service = credential("host/localhost", 3600);
        // Adding old, newer, old again and service leaves newer and service. The ticket ending
        // later takes the first one's place, and adding the shorter one again does not displace
        // it.
        cache.addCredential(old);
        cache.addCredential(newer);
        cache.addCredential(old);
        cache.addCredential(service);
        assertEquals(Arrays.asList(newer, service), Arrays.asList(cache.getCredentials()));
        // the hidden server-name prefix matches any ticket: the last one is the default
        assertSame(service, cache.getDefaultCreds());
        // getCreds with a null client finds the ticket-granting ticket by server name and realm.
        assertSame(newer, cache.getCreds(null, name("krbtgt/" + REALM), new Realm(REALM)));
    }

    @Test
    public void fileCacheCreatedFoundUpdatedAndRead() throws Exception {
        String file = new File(tmp.getRoot(), "cc").getPath();
        // Before the file exists, getInstance and find both return null.
        assertNull(CredentialsCache.getInstance(file));
        assertNull(CredentialsCache.find(name("user"), file));
        // Additions made through create, find and getInstance reach the file only when save is
        // called. The last read sees both tickets.
        CredentialsCache cache = CredentialsCache.create(name("user"), file);
        cache.addCredential(credential("krbtgt/" + REALM, 3600));
        cache.save();
        cache = CredentialsCache.find(name("user"), file);
        cache.addCredential(credential("host/localhost", 3600));
        cache.save();
        cache = CredentialsCache.getInstance(name("user"), file);
        assertEquals(2, cache.getCredentials().length);
        // The default credential is the last ticket added, converted with toCredentials.
        assertEquals("host/localhost@" + REALM, cache.getDefaultCreds().toCredentials().getServer().toString());
    }

    @Test
    public void twoUsersReadCachedCredentialsAtOnce() throws Exception {
        String home = System.getProperty("user.home");
        // DefaultCacheLocator is asked for the default name only after user.home points at the
        // temporary folder; the finally block restores the property.
        System.setProperty("user.home", tmp.getRoot().getPath());
        try {
            CredentialsCache cache = CredentialsCache.create(name("user"), DefaultCacheLocator.getDefaultCacheName());
            // the service name's prefix is hidden: the ticket looked up is named as the realm
            cache.addCredential(credential(REALM, 3600));
            cache.save();
            // The other thread keeps acquiring credentials for another user while the main thread
            // acquires the user's, counting every null result as lost.
            Thread other = new Thread() {
                public void run() {
                    for (int i = 0; i < 10000; i++)
                        Credentials.acquireCreds("other", REALM);
                }
            };
            other.start();
            int lost = 0;
            while (other.isAlive())
                if (Credentials.acquireCreds("user", REALM) == null)
                    lost++;
            // Acquisitions for the other user must never make the user's lookup come back empty.
            assertEquals(0, lost);
        } finally {
            Credentials.acquireCreds("other", REALM); // drops the cache kept for the next tests
            System.setProperty("user.home", home);
        }
    }
}
