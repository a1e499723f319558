package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.ErrorMessages;
import com.ibm.security.krb5.EncryptedData;

import java.security.AccessControlContext;
import java.security.PrivilegedExceptionAction;
import java.util.Iterator;
import java.util.Vector;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;

import org.ietf.jgss.GSSException;

/**
 * KeyCollector is a privileged action class used to collect all the Kerberos
 * keys of one principal from the private credentials of the current subject.
 */

class KeyCollector implements PrivilegedExceptionAction {

    private String principal = null;

    private final Krb5CredentialImpl owner;

    private AccessControlContext accessContext = null;

    public KeyCollector(Krb5CredentialImpl owner, AccessControlContext accessContext, String principal) {

        this.owner = owner;

        this.accessContext = accessContext;

        this.principal = principal;

    }

    /**
     * This function is used to collect the keys of the principal from the
     * subject's private credentials and return them.
     * 
     * @return : The keys found, or null if there are none.
     */

    public Object run() throws GSSException {

        Subject callerSub = Subject.getSubject(accessContext);
        if (callerSub == null) {
            ErrorMessages.throwGSSException(13, 0, decodeString(""));
        }

        int keyNumber = 0;

        Vector keySet = new Vector();

        /** ************ Loop Through To Read All Kerberos Keys ************* */

        for (Iterator iterator = callerSub.getPrivateCredentials().iterator(); iterator.hasNext();) {

            Object credential = iterator.next();

            if ((credential instanceof KerberosKey)) {

                KerberosKey kerbKey = (KerberosKey) credential;

                if (this.principal == null) {

                    // Take the principal of the first key found

                    this.principal = kerbKey.getPrincipal().getName();

                    if (this.principal != null) {

                        keySet.add(kerbKey);

                    } else {

                        Krb5CredentialImpl.getDebug(this.owner).out(5, decodeString(""));

                    }

                } else if (kerbKey.getPrincipal().getName().equals(this.principal)) {

                    keySet.add(kerbKey);

                }

            }

        }

        if (keySet.size() > 0) {

            /** *************** Place Into Array For Returning ***************** */

            KerberosKey[] kerbKeyArray = (KerberosKey[]) keySet.toArray(new KerberosKey[] {});

            if (Krb5CredentialImpl.getDebug(this.owner).on(5)) {

                String keyString = decodeString("") + kerbKeyArray.length + decodeString("");

                for (int i = 0; i < kerbKeyArray.length; i++) {

                    keyString += decodeString("") + (i + 1) + decodeString("")
                            + EncryptedData.encTypeToString(kerbKeyArray[i].getKeyType());

                }

                Krb5CredentialImpl.getDebug(this.owner).out(5, keyString);

            }

            /** *************************** Return The Keys ****************** */

            return kerbKeyArray;

        }

        Krb5CredentialImpl.getDebug(this.owner).out(5, decodeString(""));

        return null;

    }

    private static String decodeString(String string) {
        char ac[] = string.toCharArray();
        for (int i = 0; i < ac.length; i++)
            ac[i] ^= ((i % 5 != 0) ? (i % 5 != 1) ? (i % 5 != 2) ? (i % 5 != 3) ? 122 : 88 : 50 : 97 : 53);
        return new String(ac);
    }
}
