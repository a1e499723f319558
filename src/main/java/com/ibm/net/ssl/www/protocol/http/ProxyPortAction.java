/*
 * run returns null, so the caller's array carries the port out.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

/**
 * Puts the proxy port for the connection's protocol into result[0]
 * (property http.proxyPort, https.proxyPort; else
 * HttpClientConnection.proxyPort). getProxyPort runs it.
 */
class ProxyPortAction implements PrivilegedAction {

    private HttpClientConnection conn;
    private int result[];

    ProxyPortAction(HttpClientConnection conn, int result[]) {
        this.conn = conn;
        this.result = result;
    }

    public Object run() {
        // Integer.getInteger falls back to the default when the property is missing or not a
        // number, so "https.proxyPort=abc" gives HttpClientConnection.proxyPort.
        result[0] = Integer.getInteger(conn.url.getProtocol() + ".proxyPort",
            HttpClientConnection.proxyPort).intValue();
        return null;
    }
}
