/*
 * put files a connection under a key of protocol, lowercased host, port and obj, and get pops from
 * the same key, so each connection is handed out once.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Idle keep-alive connections, kept by the protocol, host and port of the
 * URL they were opened for. A connection taken out is no longer cached.
 */
class ConnectionCache {

    private Hashtable idle = new Hashtable();

    // Takes an idle connection to the URL's server out of the cache, or returns null.
    synchronized Object get(URL url, Object obj) {
        Vector v = (Vector) idle.get(key(url, obj));
        if (v == null || v.isEmpty())
            return null;
        // The newest idle connection goes out first.
        Object c = v.lastElement();
        v.removeElementAt(v.size() - 1);
        return c;
    }

    synchronized void put(URL url, Object obj, HttpClientConnection c) {
        String k = key(url, obj);
        Vector v = (Vector) idle.get(k);
        if (v == null) {
            v = new Vector();
            idle.put(k, v);
        }
        v.addElement(c);
    }

    private static String key(URL url, Object obj) {
        int port = (url.getPort() == -1) ? url.getDefaultPort() : url.getPort();
        return url.getProtocol() + "://" + url.getHost().toLowerCase() + ":"
            + port + "/" + obj;
    }
}
