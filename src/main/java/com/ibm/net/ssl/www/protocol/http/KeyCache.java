/*
 * Keeps one Vector of keys per lookup key; put keeps at most one key per path in it, and remove
 * drops the Vector once it is empty.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Credential keys by lookup key. A key stored with a path covers that
 * directory and all below it (one without a path covers the whole server);
 * a lookup with a path takes the key with the longest covering path.
 */
class KeyCache {

    private Hashtable entries = new Hashtable();

    synchronized ConnectionKey find(String key, String path) {
        Vector v = (Vector) entries.get(key);
        if (v == null || v.isEmpty())
            return null;
        // Without a path, the first key still stored for that lookup key is returned.
        if (path == null)
            return (ConnectionKey) v.firstElement();
        ConnectionKey best = null;
        for (int i = 0; i < v.size(); i++) {
            ConnectionKey k = (ConnectionKey) v.elementAt(i);
            // The test is a plain prefix: with paths "" and "/a/", a lookup of "/a/b" matches both
            // and "/a/" wins as the longer; a path "/a" would also cover "/ab".
            if (path.startsWith(pathOf(k))
                && (best == null || pathOf(k).length() > pathOf(best).length()))
                best = k;
        }
        return best;
    }

    // Stores the key, in place of one stored under the same lookup key and path.
    synchronized void put(String key, ConnectionKey k) {
        Vector v = (Vector) entries.get(key);
        if (v == null) {
            v = new Vector();
            entries.put(key, v);
        }
        // Counting down keeps each removal from shifting the indexes still to be checked.
        for (int i = v.size() - 1; i >= 0; i--)
            if (pathOf((ConnectionKey) v.elementAt(i)).equals(pathOf(k)))
                v.removeElementAt(i);
        v.addElement(k);
    }

    synchronized void remove(String key, ConnectionKey k) {
        Vector v = (Vector) entries.get(key);
        if (v != null && v.removeElement(k) && v.isEmpty())
            entries.remove(key);
    }

    private static String pathOf(ConnectionKey k) {
        return (k.path == null) ? "" : k.path;
    }
}
