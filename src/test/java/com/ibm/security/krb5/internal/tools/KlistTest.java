/*
 * Drives Klist.main against a default credential cache and keytab under a temporary home and user
 * name, and checks the lines it prints. A run with no cache comes first. Then a cache holding one
 * credential is saved and listed with -f, -e and -a. Last, a keytab with one key is saved and
 * listed with -k, -e, -K and -t.
 */
package com.ibm.security.krb5.internal.tools;

import static org.junit.Assert.*;

import com.ibm.security.krb5.internal.ccache.CredentialsCache;
import com.ibm.security.krb5.internal.ccache.DefaultCacheLocator;
import com.ibm.security.krb5.internal.ccache.DefaultPrincipal;
import com.ibm.security.krb5.internal.ccache.FileCredentialsCacheTest;
import com.ibm.security.krb5.internal.ktab.KeyTab;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KlistTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String home = System.getProperty("user.home");
    private String user = System.getProperty("user.name");

    @Before
    public void newUser() {
        System.setProperty("user.home", tmp.getRoot().getPath());
        // Fixing the user name makes the default cache file name predictable: krb5cc_user in the
        // temporary home.
        System.setProperty("user.name", "user");
    }

    @After
    public void restore() {
        System.setProperty("user.home", home);
        System.setProperty("user.name", user);
    }

    /**
     * System.out is restored in finally even if main throws. split drops trailing empty strings,
     * so the array ends at the last non-empty line.
     */
    static String[] run(String[] args) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream saved = System.out;
        System.setOut(new PrintStream(bytes, true));
        try {
            Klist.main(args);
        } finally {
            System.setOut(saved);
        }
        return bytes.toString().split(System.lineSeparator());
    }

    @Test
    public void listsDefaultCacheAndKeytab() throws Exception {
        String cacheName = DefaultCacheLocator.getDefaultCacheName();
        assertEquals(new File(tmp.getRoot(), "krb5cc_user").getPath(), cacheName);
        // no cache: the message (its key hidden) shows the cache name alone
        assertArrayEquals(new String[] {cacheName}, run(new String[0]));

        CredentialsCache cache = CredentialsCache.create(FileCredentialsCacheTest.name("user"), cacheName);
        cache.addCredential(FileCredentialsCacheTest.credential("krbtgt/SECURITY.TEST", 3600));
        cache.save();
        assertEquals("user@SECURITY.TEST", DefaultPrincipal.getDefaultPrincipal("SECURITY.TEST").toString());
        String[] lines = run(new String[] {"-f", "-e", "-a"});
        assertEquals(cacheName + " user@SECURITY.TEST 1", lines[0]);
        assertTrue(lines[1], lines[1].startsWith("1 krbtgt/SECURITY.TEST@SECURITY.TEST "));
        // the etype name is hidden: an empty line
        assertEquals("", lines[2]);
        // These are the flag letters printed under -f for the credential that
        // FileCredentialsCacheTest builds.
        assertEquals("FH", lines[3]);
        assertEquals("1", lines[4]);
        assertEquals(6, lines.length);

        // Without a path, KeyTab.create uses the default name that tabName reports and that Klist
        // -k reads, as the header line below shows.
        KeyTab tab = KeyTab.create();
        tab.addKey(FileCredentialsCacheTest.name("user"), "secret");
        tab.save();
        lines = run(new String[] {"-k", "-e", "-K", "-t"});
        assertEquals(KeyTab.tabName() + " 1", lines[0]);
        assertEquals("1 user@SECURITY.TEST 1", lines[1]);
        assertEquals("1", lines[2]);
        // The key string and the entry's timestamp in Date.toString form follow, each on a line of
        // its own.
        assertEquals(tab.getEntries()[0].getKeyString(), lines[3]);
        assertEquals(tab.getEntries()[0].getTimeStamp().toDate().toString(), lines[4]);
    }
}
