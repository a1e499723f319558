/*
 * Wraps System.loadLibrary in a PrivilegedExceptionAction so that it can run under doPrivileged;
 * run returns null on success.
 */
package com.ibm.security.krb5;

import java.security.PrivilegedExceptionAction;

/**
 * Loads the native library "nativecreds", which reads the operating
 * system's ticket store for Credentials.acquireDefaultNativeCreds(). A
 * library that cannot be loaded is reported as an exception, not an Error.
 */
class LoadNativeLibraryAction implements PrivilegedExceptionAction {

    public Object run() throws Exception {
        try {
            System.loadLibrary("nativecreds");
        } catch (UnsatisfiedLinkError e) {
            // Only the message is kept; the Error's own stack trace is dropped.
            throw new Exception(e.getMessage());
        }
        return null;
    }
}
