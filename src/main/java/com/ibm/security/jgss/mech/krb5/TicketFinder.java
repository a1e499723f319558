package com.ibm.security.jgss.mech.krb5;

import java.security.AccessControlContext;
import java.security.PrivilegedExceptionAction;
import java.util.Iterator;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;

import org.ietf.jgss.GSSException;

import com.ibm.security.jgss.i18n.ErrorMessages;

/**
 * TicketFinder is a privileged action class used to get a Kerberos ticket from
 * the private credentials of the current subject.
 */

class TicketFinder implements PrivilegedExceptionAction {

    private final Krb5CredentialImpl owner;

    private AccessControlContext accessContext;

    private String clientName = null, serverName = null;

    public TicketFinder(Krb5CredentialImpl owner, AccessControlContext accessContext, String clientName, String serverName) {

        this.owner = owner;

        this.accessContext = accessContext;

        this.clientName = clientName;

        this.serverName = serverName;

    }

    /**
     * This function is used to look up a ticket matching the client and
     * server names in the subject's private credentials and return it.
     * 
     * @return : The ticket found, or null if there is none.
     */

    public Object run() throws GSSException {

        Krb5CredentialImpl.getDebug(this.owner).out(5, decodeString("") + clientName + decodeString("") + serverName);

        Subject callerSub = Subject.getSubject(accessContext);

        if (callerSub == null) {

            ErrorMessages.throwGSSException(13, 0, decodeString(""));

        }

        for (Iterator iterator = callerSub.getPrivateCredentials().iterator(); iterator.hasNext();) {

            Object credential = iterator.next();

            if ((credential instanceof KerberosTicket)) {
                KerberosTicket kerbTgt = (KerberosTicket) credential;

                String servicePrincipalName = kerbTgt.getServer().getName();

                String clientPrincipalName = kerbTgt.getClient().getName();

                // Without a client name, the first ticket found is returned

                if (clientName == null) {
                    Krb5CredentialImpl.getDebug(this.owner).out(5, decodeString("") + clientPrincipalName + decodeString("") + servicePrincipalName);

                    return kerbTgt;
                } else if (servicePrincipalName.equals(serverName)) {

                    if (clientPrincipalName.equals(clientName)) {
                        Krb5CredentialImpl.getDebug(this.owner).out(5, decodeString("") + clientPrincipalName + decodeString("") + servicePrincipalName);

                        return kerbTgt;
                    }
                }
            }
        }

        return null;

    }

    /**
     * decodeString
     * 
     * @param string
     *            : String to decode
     * 
     * @return String : The decoded string.
     */

    private static String decodeString(String string) {
        char ac[] = string.toCharArray();
        for (int i = 0; i < ac.length; i++)
            ac[i] ^= ((i % 5 != 0) ? (i % 5 != 1) ? (i % 5 != 2) ? (i % 5 != 3) ? 77 : 96 : 49 : 43 : 47);
        return new String(ac);
    }
}
