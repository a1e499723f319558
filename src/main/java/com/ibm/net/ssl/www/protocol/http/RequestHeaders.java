package com.ibm.net.ssl.www.protocol.http;

import com.ibm.net.ssl.www.protocol.https.HttpsRequest;

/**
 * The header fields of an outgoing request.
 */
class RequestHeaders extends HttpsRequest {
}
