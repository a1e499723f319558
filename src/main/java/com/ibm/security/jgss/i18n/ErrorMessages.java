/*
 * Turns a message key and optional arguments into text with MessageCatalog.format and throws it as
 * a GSSException, IllegalArgumentException, IllegalStateException, UnsupportedOperationException,
 * IOException, LoginException or FailedLoginException. KrbException and KrbCryptoException instead
 * receive the raw key and arguments. All methods are static and declared void, so the compiler
 * does not know a call ends the caller; code after it that must return a value still needs its own
 * return or throw.
 */
package com.ibm.security.jgss.i18n;

import java.io.IOException;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSException;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;

/**
 * Reports an error: each method makes the message for a key and its
 * arguments and throws the exception its callers need; none returns
 * normally. Each exception type is built in one method, the other names
 * pass their arguments on to it.
 */
public class ErrorMessages {

    /**
     * A message is the key followed by the non-empty string forms of its arguments: key "badName"
     * with arguments {"x"} gives "badName x".
     */
    private static String text(String key, Object[] args) {
        return MessageCatalog.getInstance().format(key, args);
    }

    /*
     * GSSException with the given major and minor codes.
     */
    public static void throwGSSException(int major, int minor, String key, Object[] args) throws GSSException {
        // Major and minor codes go to GSSException unchanged, together with the formatted text.
        throw new GSSException(major, minor, text(key, args));
    }

    /**
     * The overloads below differ only in name and in passing null for absent arguments. All end in
     * throwGSSException, so the same codes, key and arguments give the same exception.
     */
    public static void throwGSSException(int major, int minor, String key) throws GSSException { throwGSSException(major, minor, key, null); }
    public static void throwGssException(int major, int minor, String key) throws GSSException { throwGSSException(major, minor, key, null); }
    public static void throwGssException(int major, int minor, String key, Object[] args) throws GSSException { throwGSSException(major, minor, key, args); }
    public static void throwError(int major, int minor, String key) throws GSSException { throwGSSException(major, minor, key, null); }
    public static void throwError(int major, int minor, String key, Object[] args) throws GSSException { throwGSSException(major, minor, key, args); }
    public static void throwException(int major, int minor, String key, Object[] args) throws GSSException { throwGSSException(major, minor, key, args); }
    public static void throwCode(int major, int minor, String key) throws GSSException { throwGSSException(major, minor, key, null); }
    public static void throwCode(int major, int minor, String key, Object[] args) throws GSSException { throwGSSException(major, minor, key, args); }
    public static void fail(int major, int minor, String key) throws GSSException { throwGSSException(major, minor, key, null); }
    public static void fail(int major, int minor, String key, Object[] args) throws GSSException { throwGSSException(major, minor, key, args); }
    public static void failWithArgs(int major, int minor, String key, Object[] args) throws GSSException { throwGSSException(major, minor, key, args); }
    public static void report(int major, int minor, String key) throws GSSException { throwGSSException(major, minor, key, null); }
    public static void report(int major, int minor, String key, Object[] args) throws GSSException { throwGSSException(major, minor, key, args); }
    public static void throwGSSError(int major, int minor, String key) throws GSSException { throwGSSException(major, minor, key, null); }
    /**
     * These two fix the major code at GSSException.FAILURE and the minor code at 0.
     */
    public static void failInternal(String key, Object[] args) throws GSSException { throwGSSException(GSSException.FAILURE, 0, key, args); }
    public static void throwMessage(String key) throws GSSException { throwGSSException(GSSException.FAILURE, 0, key, null); }

    /** A text that is already a message, or a key: the catalog gives a key back unchanged, so both pass as they are. */
    public static void failWithText(int major, int minor, String text, boolean textIsLocalized) throws GSSException { throwGSSException(major, minor, text, null); }

    /*
     * Unchecked: IllegalArgumentException, IllegalStateException,
     * UnsupportedOperationException.
     */
    public static void throwIllegalArgumentExceptionWithArgs(String key, Object[] args) {
        // Unchecked, so this group declares no throws clause and callers need no handler.
        throw new IllegalArgumentException(text(key, args));
    }

    /**
     * Every name in this group throws IllegalArgumentException whatever it says;
     * reportNullArgument, for instance, does not throw NullPointerException.
     */
    public static void throwIllegalArgumentException(String key) { throwIllegalArgumentExceptionWithArgs(key, null); }
    public static void throwIllegalArgument(String key) { throwIllegalArgumentExceptionWithArgs(key, null); }
    public static void reportIllegalArgument(String key) { throwIllegalArgumentExceptionWithArgs(key, null); }
    public static void reportInvalidArgument(String key) { throwIllegalArgumentExceptionWithArgs(key, null); }
    public static void reportNullArgument(String key) { throwIllegalArgumentExceptionWithArgs(key, null); }
    public static void failWith(String key) { throwIllegalArgumentExceptionWithArgs(key, null); }
    public static void raise(String key) { throwIllegalArgumentExceptionWithArgs(key, null); }
    public static void raise(String key, Object[] args) { throwIllegalArgumentExceptionWithArgs(key, args); }
    public static void report(String key) { throwIllegalArgumentExceptionWithArgs(key, null); }
    public static void report(String key, Object[] args) { throwIllegalArgumentExceptionWithArgs(key, args); }

    public static void reportIllegalState(String key) {
        // fatal below is the same call under another name.
        throw new IllegalStateException(text(key, null));
    }

    public static void fatal(String key) { reportIllegalState(key); }

    public static void throwUnsupportedOperationException(String key) {
        // The message is built from the key alone.
        throw new UnsupportedOperationException(text(key, null));
    }

    /*
     * Kerberos and I/O: IOException, KrbException, KrbCryptoException.
     */
    public static void reportFormattedError(String key, Object[] args) throws IOException {
        // Both reportError overloads end here, so the IOException carries the formatted text.
        throw new IOException(text(key, args));
    }

    public static void reportError(String key) throws IOException { reportFormattedError(key, null); }
    public static void reportError(String key, Object[] args) throws IOException { reportFormattedError(key, args); }

    public static void error(String key, Object[] args) throws KrbException {
        // Unlike the other groups, the key and arguments reach KrbException as they are, with no
        // catalog formatting here.
        throw new KrbException(key, args);
    }

    public static void error(String key) throws KrbException { error(key, null); }
    public static void reportFailure(String key) throws KrbException { error(key, null); }

    public static void invalidArgument(String key, Object[] args) throws KrbCryptoException {
        // As error, but for KrbCryptoException.
        throw new KrbCryptoException(key, args);
    }

    public static void invalidArgument(String key) throws KrbCryptoException { invalidArgument(key, null); }

    /*
     * Login: LoginException, FailedLoginException.
     */
    public static void loginError(String key, Object[] args) throws LoginException {
        // loginRefused and credentialError pass null arguments to this method.
        throw new LoginException(text(key, args));
    }

    public static void loginRefused(String key) throws LoginException { loginError(key, null); }
    public static void credentialError(String key) throws LoginException { loginError(key, null); }

    public static void loginFailed(String key, Object[] args) throws FailedLoginException {
        // The only method throwing FailedLoginException, a subclass of LoginException, so callers
        // can tell a rejected login from other login errors by type.
        throw new FailedLoginException(text(key, args));
    }
}
