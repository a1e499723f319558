/*
 * Checked exception whose message is the refused host name or pattern, unchanged.
 */
package com.ibm.net.ssl.www.protocol.https;

/**
 * Thrown for a host name or pattern that a HostSet can't hold.
 */
public class HostSyntaxException extends Exception {

    public HostSyntaxException(String host) {
        super(host);
    }
}
