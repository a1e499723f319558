/*
 * Reads the module's subject, principal, ticket and keys through Krb5LoginModule's static
 * accessors, skips whichever are null, adds the rest to the subject and logs a summary. It returns
 * null, and an exception from a set's add reaches the caller of the privileged action.
 */
package com.ibm.security.auth.module;

import com.ibm.security.jgss.Debug;

import java.security.PrivilegedExceptionAction;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;

/**
 * ClearKrb5LM is the privileged action that <code>Krb5LoginModule.commit</code>
 * runs: it puts the module's principal into the subject's principals, and
 * its ticket and keys into the subject's private credentials.
 */
class ClearKrb5LM implements PrivilegedExceptionAction {

    private final Krb5LoginModule base;

    public ClearKrb5LM(Krb5LoginModule base) {
        this.base = base;
    }

    public Object run() throws Exception {
        // The subject is used without a null check, so the module must hold one before this runs.
        Subject subject = Krb5LoginModule.getSubject(base);
        KerberosPrincipal principal = Krb5LoginModule.getPrincipal(base);
        KerberosTicket ticket = Krb5LoginModule.getTicket(base);
        KerberosKey[] keys = Krb5LoginModule.getKeys(base);

        if (principal != null)
            subject.getPrincipals().add(principal);

        Set creds = subject.getPrivateCredentials();
        if (ticket != null)
            creds.add(ticket);
        // With a null key array the loop condition fails at once and no key is added.
        for (int i = 0; keys != null && i < keys.length; i++)
            creds.add(keys[i]);

        // For a principal, a ticket and two keys the log line ends "<principal>, ticket, 2 keys";
        // a null principal prints as "null".
        Krb5LoginModule.getDebug(base).out(Debug.OPTS_CAT_CREDENTIAL, "Krb5LoginModule commit: " + principal
                + (ticket == null ? "" : ", ticket") + (keys == null ? "" : ", " + keys.length + " keys"));
        return null;
    }
}
