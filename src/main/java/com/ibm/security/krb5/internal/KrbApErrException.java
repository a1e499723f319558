/*
 * Exception for Kerberos application exchange errors, carrying an error code and optionally a
 * message key with arguments for KrbException.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * An application exchange (AP) error, with its Kerberos error code.
 */
public class KrbApErrException extends KrbException {

    public KrbApErrException(int errorCode) {
        super(errorCode);
    }

    public KrbApErrException(int errorCode, String key, Object[] args) {
        super(errorCode, key, args);
    }
}
