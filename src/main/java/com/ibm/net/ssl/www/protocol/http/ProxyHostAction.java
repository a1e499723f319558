/*
 * The property name comes from the connection's protocol when run runs, e.g. "http.proxyHost"; the
 * result is null when it is unset.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

/**
 * Reads the proxy host for the connection's protocol (property
 * http.proxyHost, https.proxyHost).
 */
class ProxyHostAction implements PrivilegedAction {

    private HttpClientConnection conn;

    ProxyHostAction(HttpClientConnection conn) {
        this.conn = conn;
    }

    public Object run() {
        return System.getProperty(conn.url.getProtocol() + ".proxyHost");
    }
}
