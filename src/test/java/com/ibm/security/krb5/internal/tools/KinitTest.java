/*
 * Runs Kinit.main with its standard error captured and checks the messages it stops with. It also
 * checks that no credential cache appears in the temporary home directory.
 */
package com.ibm.security.krb5.internal.tools;

import static org.junit.Assert.*;

import com.ibm.security.krb5.internal.ccache.DefaultCacheLocator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KinitTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Captured when JUnit builds the instance, before newUser runs, so restore puts back the
     * values from before the test.
     */
    private String home = System.getProperty("user.home");
    private PrintStream err = System.err;

    @Before
    public void newUser() {
        System.setProperty("user.home", tmp.getRoot().getPath());
    }

    @After
    public void restore() {
        System.setProperty("user.home", home);
        System.setErr(err);
    }

    private static String kinit(String[] args) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Kinit reports on System.err, so it is swapped for an autoflushing buffer; restore puts
        // the real stream back.
        System.setErr(new PrintStream(bytes, true));
        Kinit.main(args);
        return bytes.toString().trim();
    }

    @Test
    public void stopsWithTheCodesMessages() {
        // a name without realm: the realm lookup's hidden names give none
        assertEquals("0", kinit(new String[] {"user"}));
        // with a password, building the pre-authentication stops at the
        // checksum's hidden digest name, before anything is sent
        assertEquals("0  MessageDigest not available",
                     kinit(new String[] {"user@SECURITY.TEST", "secret"}));
        // The default cache name follows user.home, so it points into the temporary folder, where
        // neither run left a file.
        assertFalse(new File(DefaultCacheLocator.getDefaultCacheName()).exists());
    }
}
