package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * An application exchange (AP) error, with its Kerberos error code.
 */
public class KrbApErrException extends KrbException {

    public KrbApErrException(int i) {
        super(i);
    }

    public KrbApErrException(int i, String key, Object[] args) {
        super(i, key, args);
    }
}
