/*
 * The connection passed in is not kept; run reads the static field when it runs, so a later change
 * to proxyHost is seen.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

/**
 * Gives the proxy host used when no property names one: the host set in
 * HttpClientConnection.proxyHost (getProxyHost asks it second).
 */
class DefaultProxyHostAction implements PrivilegedAction {

    DefaultProxyHostAction(HttpClientConnection conn) {
    }

    public Object run() {
        return HttpClientConnection.proxyHost;
    }
}
