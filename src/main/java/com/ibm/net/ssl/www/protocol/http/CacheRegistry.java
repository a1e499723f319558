/*
 * Both static fields hold one object, and remove and release have empty bodies, so calls through
 * either field change nothing.
 */
package com.ibm.net.ssl.www.protocol.http;

/**
 * The registry of cached resources, one registry reached as instance and
 * as cache. Nothing in the project registers a resource, so there is no
 * entry to drop when a response has no body or its body stream is closed.
 */
class CacheRegistry {

    static final CacheRegistry instance = new CacheRegistry();
    static final CacheRegistry cache = instance;

    void remove(ResourceInfo ri) {
    }

    void release(ResourceInfo ri) {
    }
}
