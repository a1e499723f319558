/*
 * Checks that the Kerberos mechanism factory builds initiator and acceptor credential elements
 * only from the Subject of the current access-control context. clientSubject does a real JAAS
 * password login against a KDC on localhost, first writing a minimal krb5.conf when none is
 * configured. serviceSubject puts a single KerberosKey into a fresh Subject. doAs runs the factory
 * calls as either Subject and rethrows the action's own exception, so a GSSException from the
 * factory reaches the test's catch blocks unchanged.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.io.File;
import java.io.FileWriter;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.junit.Test;

/**
 * Credential elements: Kerberos tickets and keys of the caller's Subject
 * (the test KDC of src/test/kdc/kdc.sh issues the ticket).
 */
public class Krb5CredentialImplTest {

    /**
     * The Subject of user@SECURITY.TEST after a JAAS login (the JDK's
     * Kerberos login module, asking the test KDC for des3 keys).
     */
    static Subject clientSubject() throws Exception {
        // The krb5.conf property is process-wide, so the file is written at most once per JVM.
        // Later calls, and a configuration already set outside the test, keep the path that is
        // already there.
        if (System.getProperty("java.security.krb5.conf") == null) {
            File conf = File.createTempFile("krb5", ".conf");
            conf.deleteOnExit();
            FileWriter out = new FileWriter(conf);
            // Fixes the default realm SECURITY.TEST, points its KDC at localhost and limits ticket
            // and TGS encryption types to des3-cbc-sha1, with weak crypto allowed alongside.
            out.write("[libdefaults]\n default_realm = SECURITY.TEST\n allow_weak_crypto = true\n"
                    + " default_tkt_enctypes = des3-cbc-sha1\n default_tgs_enctypes = des3-cbc-sha1\n"
                    + "[realms]\n SECURITY.TEST = {\n  kdc = localhost\n }\n");
            // FileWriter buffers its output, so the file must be closed and flushed before the
            // login module reads it; otherwise the module could read an empty or partial file.
            out.close();
            System.setProperty("java.security.krb5.conf", conf.getPath());
        }
        // Declared final so the anonymous Configuration below can capture it.
        final HashMap options = new HashMap();
        options.put("principal", "user@SECURITY.TEST");
        // Makes the login module read krb5.conf again, so the file set above is used even if an
        // earlier login in this JVM loaded another configuration.
        options.put("refreshKrb5Config", "true");
        // login() fills this empty Subject, and getSubject() returns it.
        LoginContext login = new LoginContext("client", new Subject(), new CallbackHandler() {
            // The principal comes from the options, so the handler answers only the first callback
            // and expects it to be the password prompt. Any other callback type there would fail
            // the cast.
            public void handle(Callback[] callbacks) {
                ((PasswordCallback) callbacks[0]).setPassword("secret".toCharArray());
            }
        }, new Configuration() {
            // Returns the same single REQUIRED Krb5LoginModule entry for any application name, so
            // the name "client" given to LoginContext selects nothing.
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] {new AppConfigurationEntry(
                        "com.sun.security.auth.module.Krb5LoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
            }
        });
        // Contacts the KDC. A failure, such as no KDC listening, surfaces as a LoginException and
        // fails the calling test.
        login.login();
        return login.getSubject();
    }

    /** A Subject holding a des3 key of host/localhost, as an acceptor's login leaves it. */
    static Subject serviceSubject() {
        Subject subject = new Subject();
        subject.getPrivateCredentials().add(new KerberosKey(
                new KerberosPrincipal("host/localhost@SECURITY.TEST"), new byte[24], 16, 1));
        return subject;
    }

    /**
     * Subject.doAs wraps only checked exceptions in PrivilegedActionException, so unwrapping it
     * hands a GSSException back as itself. Runtime exceptions and assertion errors from run() pass
     * through unwrapped anyway.
     */
    static Object doAs(Subject subject, PrivilegedExceptionAction action) throws Exception {
        try {
            return Subject.doAs(subject, action);
        } catch (PrivilegedActionException e) {
            throw e.getException();
        }
    }

    /**
     * Covers three cases in order: no credential without a Subject, initiator credentials from the
     * logged-in client, and acceptor credentials from the key-only service Subject.
     */
    @Test
    public void credentialsComeFromTheSubject() throws Exception {
        final MechanismFactory factory = new Krb5MechFactory();
        // whether to read the ticket cache and keytab instead is a hidden
        // property (GSSManagerImpl.useSubjectCredsOnly): with no Subject there
        // are no credentials (TicketFinder:54)
        try {
            // Called outside any doAs, so no Subject is current. The null name asks for the
            // default principal.
            factory.getCredentialElement(null, 0, 0, GSSCredential.INITIATE_ONLY);
            fail();
        } catch (GSSException e) {
            assertEquals(GSSException.NO_CRED, e.getMajor());
        }
        // Each call does a fresh login. The credential is checked inside run() because, as the
        // first call shows, the factory finds none outside doAs.
        doAs(clientSubject(), new PrivilegedExceptionAction() {
            public Object run() throws Exception {
                GSSCredentialSpi cred = factory.getCredentialElement(null, 0, 0, GSSCredential.INITIATE_ONLY);
                // The default initiator takes the name of the principal the login used.
                assertEquals("user@SECURITY.TEST", cred.getName().toString());
                assertTrue(cred.getInitLifetime() > 0);
                assertEquals(0, cred.getAcceptLifetime());
                // a named request looks for a ticket of a TGS named with a
                // hidden prefix (Krb5CredentialImpl:425): none matches
                try {
                    // Passing back the very name just obtained is still refused, so in this setup
                    // only the null default name yields an initiator credential.
                    factory.getCredentialElement(cred.getName(), 0, 0, GSSCredential.INITIATE_ONLY);
                    fail();
                } catch (GSSException e) {
                    assertEquals(GSSException.NO_CRED, e.getMajor());
                }
                return null;
            }
        });
        // The credential is returned out of doAs and checked afterwards, so its getters are called
        // with no Subject current.
        GSSCredentialSpi cred = (GSSCredentialSpi) doAs(serviceSubject(), new PrivilegedExceptionAction() {
            public Object run() throws Exception {
                // The name element is built with a null name type; the string carries its own
                // realm.
                return factory.getCredentialElement(factory.getNameElement("host/localhost@SECURITY.TEST", null),
                        0, 0, GSSCredential.ACCEPT_ONLY);
            }
        });
        assertEquals("host/localhost@SECURITY.TEST", cred.getName().toString());
        // A credential built from a bare key reports an indefinite accept lifetime and an
        // initiator lifetime of 0.
        assertEquals(GSSCredential.INDEFINITE_LIFETIME, cred.getAcceptLifetime());
        assertEquals(0, cred.getInitLifetime());
    }
}
