/*
 * Drives the Kerberos login module through a LoginContext whose configuration is built in code,
 * with a scripted callback handler. Each test checks how far login gets and what it leaves in the
 * Subject. context wraps the given entries in a Configuration that returns them for any
 * application name, and entry builds each one. Handler answers the name and password prompts and
 * counts how many callbacks it saw. The cases are a plain password login, a login with a cache
 * option, and the module stacked as optional after a module that succeeds.
 */
package com.ibm.security.auth.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.junit.Test;

/**
 * The module in its host, a LoginContext: the option names and the prompts
 * are hidden strings, so every login stops before the KDC is reached; the
 * tests pin where.
 */
public class Krb5LoginModuleTest {

    /**
     * LoginContext loads the module from this class name, so it must match the module's class
     * exactly.
     */
    static final String MODULE = "com.ibm.security.auth.module.Krb5LoginModule";

    /** Answers the name and password (user@SECURITY.TEST of the test KDC) and counts the callbacks. */
    static class Handler implements CallbackHandler {
        /**
         * Counts every callback handed in, whatever its type, so zero means the module never asked
         * at all.
         */
        int asked;

        public void handle(Callback[] callbacks) {
            for (Callback c : callbacks) {
                asked++;
                if (c instanceof NameCallback)
                    ((NameCallback) c).setName("user");
                else if (c instanceof PasswordCallback)
                    ((PasswordCallback) c).setPassword("secret".toCharArray());
            }
        }
    }

    static LoginContext context(Subject subject, Handler handler, final AppConfigurationEntry... entries)
            throws LoginException {
        // The anonymous Configuration ignores the name it is asked for, so "Krb5" needs no
        // matching entry anywhere.
        return new LoginContext("Krb5", subject, handler, new Configuration() {
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return entries;
            }
        });
    }

    static AppConfigurationEntry entry(String module, LoginModuleControlFlag flag, Map<String, ?> options) {
        return new AppConfigurationEntry(module, flag, options);
    }

    /*
     * Password login with no options: promptForPassword builds its
     * NameCallback with a hidden (empty) prompt, which the JDK refuses
     * (Krb5LoginModule.java:1218); the IllegalArgumentException comes back
     * as LoginException (:1266) before the handler is asked, so a right or
     * wrong password and an unknown user end alike. LoginContext then aborts:
     * the Subject stays empty.
     */
    @Test
    public void passwordLoginStopsAtTheNamePrompt() throws Exception {
        Handler handler = new Handler();
        Subject subject = new Subject();
        LoginContext lc = context(subject, handler,
                entry(MODULE, LoginModuleControlFlag.REQUIRED, Collections.emptyMap()));
        try {
            lc.login();
            fail();
        } catch (LoginException e) {
            assertEquals("java.lang.IllegalArgumentException", e.getMessage());
        }
        assertEquals(0, handler.asked);
        assertTrue(subject.getPrincipals().isEmpty());
        assertTrue(subject.getPrivateCredentials().isEmpty());
    }

    /*
     * The ticket cache and the keytab are chosen by options, and every
     * option name the module knows is hidden: validateKeys refuses any
     * named option (Krb5LoginModule.java:713) with a LoginException whose
     * key is hidden too.
     */
    @Test
    public void cacheAndKeytabOptionsAreRefused() throws Exception {
        Handler handler = new Handler();
        LoginContext lc = context(new Subject(), handler, entry(MODULE, LoginModuleControlFlag.REQUIRED,
                Collections.singletonMap("ticketCache", "file:/tmp/krb5cc_test")));
        try {
            lc.login();
            fail();
        } catch (LoginException e) {
            // A plain LoginException, not FailedLoginException, so a setup error cannot be
            // mistaken for a rejected password.
            assertFalse(e instanceof FailedLoginException);
            assertEquals("", e.getMessage());
        }
        // No callback was made before the options were refused.
        assertEquals(0, handler.asked);
    }

    /*
     * Stacked after a module that succeeds, the optional Kerberos module's
     * commit adds nothing since its login did not succeed, and its logout
     * takes out nothing it did not add.
     */
    @Test
    public void commitAndLogoutAfterAStoppedLogin() throws Exception {
        Subject subject = new Subject();
        KerberosPrincipal other = new KerberosPrincipal("other@SECURITY.TEST");
        // A pre-existing KerberosPrincipal shows whether commit or logout touch principals they
        // did not add.
        subject.getPrincipals().add(other);
        Map<String, ?> none = Collections.emptyMap();
        // UnixLoginModule is REQUIRED and succeeds on a Unix-like host. The Kerberos module is
        // OPTIONAL, so its failed login does not fail the whole login.
        LoginContext lc = context(subject, new Handler(),
                entry("com.sun.security.auth.module.UnixLoginModule", LoginModuleControlFlag.REQUIRED, none),
                entry(MODULE, LoginModuleControlFlag.OPTIONAL, none));
        lc.login();
        // Still only the pre-existing KerberosPrincipal, so the Kerberos module committed nothing.
        assertEquals(1, subject.getPrincipals(KerberosPrincipal.class).size());
        // The extra principals come from UnixLoginModule.
        assertTrue(subject.getPrincipals().size() > 1);
        assertTrue(subject.getPrivateCredentials().isEmpty());

        lc.logout();
        // Logout removes what UnixLoginModule added and leaves the pre-existing principal, which
        // the Kerberos module's logout did not remove.
        assertEquals(Collections.singleton(other), subject.getPrincipals());
    }
}
