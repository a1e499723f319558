/*
 * Reads the same four values from the module that ClearKrb5LM adds and removes the principal from
 * the subject's principals and the ticket and keys from its private credentials, then logs the
 * principal. Null values are skipped, and a value no longer in its set is simply not found.
 */
package com.ibm.security.auth.module;

import com.ibm.security.jgss.Debug;

import java.security.PrivilegedAction;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;

/**
 * LogoutKrb5LM is the privileged action that <code>Krb5LoginModule.logout</code>
 * runs: it takes the principal, ticket and keys that the module's commit put
 * into the subject out again. Its result is FALSE when the subject is
 * read-only and nothing could be removed, else TRUE.
 */
class LogoutKrb5LM implements PrivilegedAction {

    private final Krb5LoginModule base;

    public LogoutKrb5LM(Krb5LoginModule base) {
        this.base = base;
    }

    public Object run() {
        Subject subject = Krb5LoginModule.getSubject(base);
        KerberosPrincipal principal = Krb5LoginModule.getPrincipal(base);
        KerberosTicket ticket = Krb5LoginModule.getTicket(base);
        KerberosKey[] keys = Krb5LoginModule.getKeys(base);

        // Checked first so a read-only subject is left untouched instead of failing part way,
        // since the sets of a read-only Subject refuse removal with IllegalStateException.
        if (subject.isReadOnly()) {
            Krb5LoginModule.getDebug(base).out(Debug.OPTS_CAT_CREDENTIAL, "Krb5LoginModule logout: the subject is read-only");
            return Boolean.FALSE;
        }

        if (principal != null)
            subject.getPrincipals().remove(principal);

        Set creds = subject.getPrivateCredentials();
        if (ticket != null)
            creds.remove(ticket);
        // A null key array ends the loop at once.
        for (int i = 0; keys != null && i < keys.length; i++)
            creds.remove(keys[i]);

        Krb5LoginModule.getDebug(base).out(Debug.OPTS_CAT_CREDENTIAL, "Krb5LoginModule logout: " + principal);
        return Boolean.TRUE;
    }
}
