/*
 * Checks the text getMessage builds for KrbException and KrbApErrException from a return code, a
 * message key and its arguments.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.*;

import org.junit.Test;

import com.ibm.security.krb5.internal.KrbApErrException;

public class KrbExceptionTest {

    // The message is the hidden display key ("") and the class name ("") dropped,
    // then the return code, the message key and its arguments.
    @Test
    public void messageCarriesCodeKeyAndArguments() {
        // Without a code the return code reads 0, and the arguments follow the key, separated by
        // spaces.
        assertEquals("0 KEY realm 7", new KrbException("KEY", new Object[] { "realm", Integer.valueOf(7) }).getMessage());
        assertEquals("37 KRB_AP_ERR_SKEW", new KrbApErrException(37).getMessage());
        assertEquals("31 KEY x", new KrbApErrException(31, "KEY", new Object[] { "x" }).getMessage());
        // A code with no key leaves only the number.
        assertEquals("999", new KrbException(999).getMessage());
    }
}
