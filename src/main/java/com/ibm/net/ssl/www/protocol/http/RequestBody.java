package com.ibm.net.ssl.www.protocol.http;

import java.io.ByteArrayOutputStream;

/**
 * A request entity, buffered as it is written and sent after the request
 * head with writeTo.
 */
public class RequestBody extends ByteArrayOutputStream {
}
