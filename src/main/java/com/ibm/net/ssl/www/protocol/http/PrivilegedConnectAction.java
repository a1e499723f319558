/*
 * run calls conn.connect and returns null; under AccessController.doPrivileged, a checked
 * exception from connect arrives wrapped in PrivilegedActionException.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedExceptionAction;

/**
 * Connects a connection to a host (its proxy) with its own connect.
 */
class PrivilegedConnectAction implements PrivilegedExceptionAction {

    private HttpClientConnection conn;
    private String host;
    private int port;

    PrivilegedConnectAction(HttpClientConnection conn, String host, int port) {
        this.conn = conn;
        this.host = host;
        this.port = port;
    }

    public Object run() throws Exception {
        conn.connect(host, port);
        return null;
    }
}
