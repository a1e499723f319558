/*
 * Passes the connection to the static connectInternal instead of calling its connect, and run
 * returns null. Under AccessController.doPrivileged, a checked exception from it arrives wrapped
 * in PrivilegedActionException.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedExceptionAction;

/**
 * Connects a connection to a host (its proxy) with the socket connection's
 * connect, as connectToHost does for the protocols of its second branch.
 */
class PrivilegedProxyConnectAction implements PrivilegedExceptionAction {

    private HttpClientConnection conn;
    private String host;
    private int port;

    PrivilegedProxyConnectAction(HttpClientConnection conn, String host,
            int port) {
        this.conn = conn;
        this.host = host;
        this.port = port;
    }

    public Object run() throws Exception {
        HttpClientConnection.connectInternal(conn, host, port);
        return null;
    }
}
