package com.ibm.net.ssl.www.protocol.http;

/**
 * A body stream that can take in the rest of its body when all of it is
 * already there, without blocking.
 */
interface ManagedStream {

    // Returns true when the whole rest of the body has been taken in.
    boolean prefetch();
}
