/*
 * Adds raise overloads that throw GSSException through throwGSSException, and log, which prints a
 * key's message without throwing.
 */
package com.ibm.security.jgss.i18n;

import org.ietf.jgss.GSSException;

/**
 * The GSSException thrower of {@link ErrorMessages} under the name the
 * Kerberos mechanism factory and wrap tokens use, and a message log.
 */
public class ErrorReporter extends ErrorMessages {

    /**
     * raise(m, n, "k") throws a GSSException with codes m and n and message "k".
     */
    public static void raise(int major, int minor, String key) throws GSSException { throwGSSException(major, minor, key, null); }
    public static void raise(int major, int minor, String key, Object[] args) throws GSSException { throwGSSException(major, minor, key, args); }

    /** Writes the message to System.err; does not throw. */
    public static void log(String key) {
        System.err.println(MessageCatalog.getInstance().getMessage(key));
    }
}
