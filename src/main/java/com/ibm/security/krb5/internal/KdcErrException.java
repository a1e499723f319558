/*
 * Exception carrying a Kerberos error code from a KDC, passed on to KrbException.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * A KDC error, with its Kerberos error code.
 */
public class KdcErrException extends KrbException {

    public KdcErrException(int errorCode) {
        super(errorCode);
    }
}
