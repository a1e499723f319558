/*
 * Records only which side the cache serves; setCacheType stores any number unchecked.
 */
package com.ibm.jsse;

/**
 * The SSL sessions of one context for one side of its connections.
 */
final class SessionCache {

    // 0 = server sessions, 1 = client sessions
    int cacheType;

    void setCacheType(int cacheType) {
        this.cacheType = cacheType;
    }
}
