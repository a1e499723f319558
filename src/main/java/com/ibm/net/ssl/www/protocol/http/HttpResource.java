package com.ibm.net.ssl.www.protocol.http;

/**
 * A resource fetched over a connection (implemented by ResourceInfo).
 */
interface HttpResource {
}
