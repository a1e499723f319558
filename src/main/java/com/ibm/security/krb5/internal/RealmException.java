/*
 * Carries the Kerberos error code of a name failure up through KrbException.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * An error in a realm or principal name.
 */
public class RealmException extends KrbException {

    public RealmException(int errorCode) {
        super(errorCode);
    }
}
