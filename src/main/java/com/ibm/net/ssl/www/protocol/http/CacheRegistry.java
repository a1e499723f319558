package com.ibm.net.ssl.www.protocol.http;

import java.util.Hashtable;

/**
 * The resources whose bodies are being fetched, by URL. An entry is
 * dropped when its response has no body to keep or its body stream is
 * closed. One registry, reached as instance and as cache.
 */
class CacheRegistry {

    static final CacheRegistry instance = new CacheRegistry();
    static final CacheRegistry cache = instance;

    private Hashtable entries = new Hashtable();

    synchronized void remove(ResourceInfo ri) {
        if (ri != null && ri.url != null)
            entries.remove(ri.url);
    }

    void release(ResourceInfo ri) {
        remove(ri);
    }
}
