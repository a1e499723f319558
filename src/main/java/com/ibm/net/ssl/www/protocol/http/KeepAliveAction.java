/*
 * Returns the raw property string, or null when it is not set; the caller parses it.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

/**
 * Reads whether connections are kept alive (property http.keepAlive).
 */
class KeepAliveAction implements PrivilegedAction {

    public Object run() {
        return System.getProperty("http.keepAlive");
    }
}
