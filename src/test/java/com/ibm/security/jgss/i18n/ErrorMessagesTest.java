/*
 * Pins the exception type, codes and message text that each ErrorMessages helper throws. Every
 * message is the key followed by the arguments, separated by spaces. assertThrows catches each
 * helper's exception so its fields can be checked.
 */
package com.ibm.security.jgss.i18n;

import static org.junit.Assert.*;

import java.io.IOException;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSException;
import org.junit.Test;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;

public class ErrorMessagesTest {

    /**
     * With these arguments, the expected text is "KEY x 7".
     */
    private static final Object[] ARGS = { "x", Integer.valueOf(7) };

    @Test
    public void gssFamilyThrowsGivenCodes() {
        GSSException e = assertThrows(GSSException.class, () -> ErrorMessages.throwGSSException(10, 3, "KEY", ARGS));
        assertEquals(10, e.getMajor());
        assertEquals(3, e.getMinor());
        assertEquals("KEY x 7", e.getMinorString());
        // failInternal supplies the major code FAILURE itself.
        e = assertThrows(GSSException.class, () -> ErrorMessages.failInternal("KEY", ARGS));
        assertEquals(GSSException.FAILURE, e.getMajor());
        // failWithText uses the text as given instead of building it from a key.
        e = assertThrows(GSSException.class, () -> ErrorMessages.failWithText(11, 41, "text", true));
        assertEquals(41, e.getMinor());
        assertEquals("text", e.getMinorString());
    }

    @Test
    public void kerberosFamilyThrowsKerberosAndIOExceptions() {
        KrbException k = assertThrows(KrbException.class, () -> ErrorMessages.error("KEY", ARGS));
        // Exactly KrbException, not a subclass.
        assertEquals(KrbException.class, k.getClass());
        // The message starts with the error code, 0 here, before the key text.
        assertEquals("0 KEY x 7", k.getMessage());
        // invalidArgument throws the crypto subclass instead.
        assertThrows(KrbCryptoException.class, () -> ErrorMessages.invalidArgument("KEY", ARGS));
        // reportError uses a plain IOException with the same key text.
        assertEquals("KEY x 7", assertThrows(IOException.class, () -> ErrorMessages.reportError("KEY", ARGS)).getMessage());
    }

    @Test
    public void uncheckedFamilyThrowsRuntimeExceptions() {
        assertEquals("KEY x 7", assertThrows(IllegalArgumentException.class, () -> ErrorMessages.report("KEY", ARGS)).getMessage());
        // fatal and throwUnsupportedOperationException take a key with no arguments.
        assertThrows(IllegalStateException.class, () -> ErrorMessages.fatal("KEY"));
        assertThrows(UnsupportedOperationException.class, () -> ErrorMessages.throwUnsupportedOperationException("KEY"));
    }

    @Test
    public void loginFamilyThrowsLoginExceptions() {
        LoginException e = assertThrows(LoginException.class, () -> ErrorMessages.loginError("KEY", ARGS));
        // Exactly the base class here, while loginFailed throws the FailedLoginException subclass.
        assertEquals(LoginException.class, e.getClass());
        assertEquals("KEY x 7", e.getMessage());
        assertThrows(FailedLoginException.class, () -> ErrorMessages.loginFailed("KEY", ARGS));
    }
}
