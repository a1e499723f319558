/*
 * The property name comes from the connection's protocol at run time, e.g. "https.nonProxyHosts";
 * the result is null when it is not set.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

/**
 * Reads the list of hosts reached without a proxy for the connection's
 * protocol (property http.nonProxyHosts, https.nonProxyHosts).
 */
class NonProxyHostAction implements PrivilegedAction {

    private HttpClientConnection conn;

    NonProxyHostAction(HttpClientConnection conn) {
        this.conn = conn;
    }

    public Object run() {
        return System.getProperty(conn.url.getProtocol() + ".nonProxyHosts");
    }
}
